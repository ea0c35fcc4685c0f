/*
 * A Volley request that sends its parameters as a query string for GET and DELETE, or as a form
 * body for other methods, and resolves relative URLs against API_HOST. When a response arrives,
 * parseNetworkResponse picks a decoder from the Content-Type: XZ-compressed msgpack, plain
 * msgpack, a JSONObject, text or raw bytes. The decoded object is stored with a cache entry, and
 * Volley later passes it to the listener through deliverResponse. Any decoding failure becomes a
 * VolleyError for the error listener.
 */
package com.velnemex.telestar.model;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.velnemex.telestar.TelestarApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.unpacker.Unpacker;
import org.tukaani.xz.XZInputStream;

public class TVRequest extends Request<Object> {

    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/x-www-form-urlencoded");

    private static final String TAG = "SyncTVRequest";

    Response.Listener<Object> mListener;
    List<NameValuePair> mParameters;

    public TVRequest(int method, String url, List<NameValuePair> parameters, Response.Listener<Object> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mParameters = parameters;
        // getUrl already includes the query string here for GET and DELETE.
        Log.v(TAG, "start downloading ["+method+"] \"" + getUrl() + "\"");
        if (method == Method.POST || method == Method.PUT)
            Log.v(TAG, "  with params: "+parameters);
    }

    /**
     * Static, so the responses of all requests are decoded one at a time.
     */
    private static final Object sDecodeLock = new Object();

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        synchronized (sDecodeLock) {
            Response<Object> result;
            Object object = null;
            try {
                Log.v(TAG, "   done downloading \"" + getUrl() + "\"");
                Log.v(TAG, "   status: " + response.statusCode);
                Map<String, String> responseHeaders;
                // On a not-modified answer the cached headers are used, so the Content-Type
                // matches the cached entry.
                if (response.notModified && getCacheEntry() != null) {
                    // Get cached headers
                    responseHeaders = getCacheEntry().responseHeaders;
                }else {
                    responseHeaders = response.headers;
                }
                // A missing Content-Type header gives null here, and the equals call below then
                // throws. The catch turns that into an error response.
                String contentType = extractContentType(responseHeaders.get("Content-Type"));
                // The exact compressed type must be tested before the prefix match below, or it
                // would be read as plain msgpack.
                if (contentType.equals("application/x-amazintv-compressed")) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    ActivityManager activityManager = (ActivityManager) TelestarApplication.getAppContext()
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.getMemoryInfo(mi);
                    Log.w(TAG, "Available memory: "+mi.availMem);
                    System.gc();
                    System.gc();
                    System.gc();
                    MessagePack msgpack = new MessagePack();

                    InputStream bais = new ByteArrayInputStream(response.data);
                    // The second argument is XZ's memory limit in KiB, so 1024 * 1024 allows up to
                    // 1 GiB for decompression.
                    XZInputStream xzin = new XZInputStream(bais, (1024 * 1024));
                    Unpacker unpacker = msgpack.createUnpacker(xzin);
                    // readValue reads one msgpack value, and anything after it in the stream is
                    // ignored.
                    object = unpacker.readValue();
                    xzin.close();
                    bais.close();
                } else if (contentType.startsWith("application/x-amazintv")) {
                    MessagePack msgpack = new MessagePack();
                    InputStream bais = new ByteArrayInputStream(response.data);
                    Unpacker unpacker = msgpack.createUnpacker(bais);
                    object = unpacker.readValue();
                    bais.close();
                } else if (contentType.equals("application/json")) {
                    // JSON falls back to utf-8 when the header names no charset, while the text
                    // branch below uses Volley's default charset.
                    String json = new String(response.data, HttpHeaderParser.parseCharset(responseHeaders, PROTOCOL_CHARSET));
                    object = new JSONObject(json);
                } else if (contentType.startsWith("text")) {
                    object = new String(response.data, HttpHeaderParser.parseCharset(responseHeaders));
                } else {
                    object = response.data;
                }
                // Reusing the existing cache entry keeps it, rather than replacing it with headers
                // from the not-modified answer.
                if (response.notModified && getCacheEntry() != null) {
                    result = Response.success(object, getCacheEntry());
                } else {
                    result = Response.success(object, parseCacheHeaders(response));
                }
            } catch (Throwable e) {
                // Because Throwable is caught, even running out of memory during decompression
                // ends up as an error response.
                result = Response.error(new VolleyError(e));
            }

            return result;
        }
    }

    private Cache.Entry parseCacheHeaders(NetworkResponse response) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);

        return entry;

    }

    @Override
    protected void deliverResponse(Object response) {
        mListener.onResponse(response);
    }

    /**
     * A path like "/reference" gets API_HOST in front. For GET with parameters a=1 and b="x y" the
     * result ends in "?a=1&b=x+y", and with no parameters nothing is appended.
     */
    @Override
    public String getUrl() {
        String url = super.getUrl();
        if (!url.startsWith("http")) {
            url = TVHttpClient.API_HOST + url;
        }
        switch (this.getMethod()) {
            case Method.GET:
            case Method.DELETE: {
                String qstr = nameValuePairsToGETString(mParameters);
                if (qstr.length() > 0)
                    qstr = "?" + qstr;
                return url + qstr;
            }
            default:
                return url;
        }
    }

    @Override
    public String getPostBodyContentType() {
        return getBodyContentType();
    }

    @Override
    public byte[] getPostBody() {
        return getBody();
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    /**
     * Uses the same encoding as the query string. A null parameter list gives a null body.
     */
    @Override
    public byte[] getBody() {
        byte[] ret = null;
        try {
            if (mParameters != null)
                ret = nameValuePairsToGETString(mParameters).getBytes(PROTOCOL_CHARSET);
            else
                ret = null;
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        return ret;
    }

    private static String extractContentType(String header) {
        // "text/html; charset=utf-8" yields "text/html".
        return (header != null ? header.split("\\;")[0].trim() : null);
    }

    /**
     * Names are copied as they are and only values are URL-encoded, using the platform default
     * charset. A null or empty list gives "".
     */
    static String nameValuePairsToGETString(List<NameValuePair> options) {
        String ret = new String();
        if (options != null) {
            int index = 0;
            for (NameValuePair nvp : options) {
                ret += (index++ == 0 ? "" : "&");
                ret += nvp.getName() + "=" + URLEncoder.encode(nvp.getValue());
            }
        }
        return ret;
    }
}
