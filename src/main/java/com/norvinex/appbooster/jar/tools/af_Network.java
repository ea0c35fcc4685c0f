/*
 * Sends form POSTs and plain GETs over HttpURLConnection and returns the response body as UTF-8
 * text. Both calls end in read, which turns any status other than 200 into null. Any exception
 * along the way is also caught and returned as null, so callers only ever see a body or null.
 */
package com.norvinex.appbooster.jar.tools;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** The ad SDK's web service calls: the body of the answer, or null when it fails. */
public class af_Network {

    public static String postRequest(String url, List<NameValuePair> values) {
        try {
            // Builds an application/x-www-form-urlencoded body: pairs are joined by &, and each
            // name and value is URL-encoded, with a null value sent empty. For example, a=1 and
            // b="x y" give "a=1&b=x+y".
            StringBuilder form = new StringBuilder();
            for (NameValuePair value : values)
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(value.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value.getValue() == null ? "" : value.getValue(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Enabling output gives the request a body, which HttpURLConnection sends as a
                // POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(form.toString().getBytes("UTF-8"));
                } finally {
                    // The body is written and closed before read asks for the response.
                    out.close();
                }
                return read(connection);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static String getRequest(String url) {
        try {
            return read((HttpURLConnection) new URL(url).openConnection());
        } catch (Exception e) {
            return null;
        }
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try {
            // Any status other than 200, including other 2xx codes, returns null without the body
            // being read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the body in 8 KB chunks until read signals the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs whether the body was returned, rejected or failed, so the connection is
            // released in each of these cases.
            connection.disconnect();
        }
    }
}
