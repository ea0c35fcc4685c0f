/*
 * Performs blocking HTTP GET and POST requests over HttpURLConnection. Each packs the status code,
 * the body and one chosen response header into a ResponseObject. Both methods copy every entry of
 * the caller's header map onto the request, read the whole body through readStream and then take
 * the status and header. They always disconnect in a finally block. Network and stream errors
 * propagate to the caller instead of becoming a ResponseObject.
 */
package com.soltebex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class MNGWebClient {

	private static final String TAG = MNGWebClient.class.getSimpleName();

	public static ResponseObject executeHttpGet(String url,	HashMap<String, String> mngHeader)
			throws IOException, Exception {
		HttpURLConnection con = null;
		String responseBody;
		int responseCode;
		String expiresDate;
		try {
			URL _url = new URL(url);
			con = (HttpURLConnection) _url.openConnection();

			// mngHeader must not be null; each entry becomes a request header, and setting a name
			// again replaces the earlier value.
			Iterator<Entry<String, String>> it = mngHeader.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String cle = entry.getKey();
				String valeur = entry.getValue();
				con.setRequestProperty(cle, valeur);
			}
			// getInputStream throws IOException for error statuses such as 404 or 500, so only
			// successful responses reach the lines below.
			responseBody= readStream(con.getInputStream());
			responseCode = con.getResponseCode();
			// getHeaderField returns null when the response has no Expires header.
			expiresDate = con.getHeaderField("Expires");

			// A body that MNGUtils does not accept as JSON is returned as an empty string, while
			// the status code is kept.
			if(!MNGUtils.isJSONValid(responseBody)){
				responseBody = "";
			}
			MNGDebugLog.d(TAG, "Expires date :"+ expiresDate);
			MNGDebugLog.d(TAG, "Response code :"+ responseCode);
			MNGDebugLog.d(TAG, "Response body :"+ responseBody);

		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return new ResponseObject(responseCode, responseBody, expiresDate);
	}

	// POST
	public static ResponseObject executeHttpPost(String url,
			HashMap<String, String> mngHeader, String mngPost, String dateKey)
			throws IOException, Exception {
		HttpURLConnection con = null;
		String responseBody ;
		int responseCode;
		String sendTime;
		try {
			URL _url = new URL(url);
			con = (HttpURLConnection) _url.openConnection();

			con.setRequestMethod("POST");
			con.setDoOutput(true);
			// Connecting gives up after 15000 ms.
			con.setConnectTimeout(15000);

			Iterator<Entry<String, String>> it = mngHeader.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String cle = entry.getKey();
				String valeur = entry.getValue();
				// The caller's headers are copied before Content-Type is set below, so a
				// Content-Type in mngHeader is replaced by application/json.
				con.setRequestProperty(cle, valeur);
			}
			// The POST body is sent as JSON
			con.setRequestProperty("Content-Type", "application/json");
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			byte[] postDataBytes = mngPost.getBytes();
			con.getOutputStream().write(postDataBytes);

            responseBody = readStream(con.getInputStream());
			responseCode = con.getResponseCode();
			// The header named by dateKey, not Expires, fills the ResponseObject's expires slot
			// and is null if absent; unlike GET, this body is not checked as JSON.
			sendTime =  con.getHeaderField(dateKey);
			MNGDebugLog.d(TAG, "Send delay :"+ sendTime);
			MNGDebugLog.d(TAG, "Response code :" + responseCode);
			MNGDebugLog.d(TAG, "Response body :"+ responseBody);

        } finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return new ResponseObject(responseCode, responseBody, sendTime);
	}


	/**
	 * Joins lines without their line breaks. An IOException while reading is rethrown wrapped in a RuntimeException.
	 */
	private static String readStream(InputStream in) {
        BufferedReader reader = null;
        String response = "";
        // Closing the reader in finally also closes the connection's input stream; a failure while
        // closing is only printed.
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            for (String line; (line = reader.readLine()) != null;) {
                response += line;
            }
        } catch (IOException e) {
           throw new RuntimeException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }





	public static class ResponseObject{
		private int responseCode;
		private String responseBody;
		/**
		 * Holds the Expires header for GET and the dateKey header for POST.
		 */
		private String expires;


		/**
		 * Leaves the code at 0 and both strings null until the setters fill them.
		 */
		public ResponseObject() {}

		public ResponseObject(int responsecode, String responseBody, String expires){
			this.responseCode = responsecode;
			this.responseBody= responseBody;
			this.expires = expires;
		}
		public int getResponseCode() {
			return responseCode;
		}
		public void setResponseCode(int responseCode) {
			this.responseCode = responseCode;
		}
		public String getResponseBody() {
			return responseBody;
		}
		public void setResponseBody(String responseBody) {
			this.responseBody = responseBody;
		}
		public String getExpires() {
			return expires;
		}
		public void setExpires(String expires) {
			this.expires = expires;
		}
		@Override
		public String toString() {
			return "ResponseObject [responseCode=" + responseCode + ", responseBody=" + responseBody
					+ ", expires=" + expires + "]";
		}
	}
}
