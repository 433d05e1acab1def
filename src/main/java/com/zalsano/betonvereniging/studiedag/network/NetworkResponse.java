package com.zalsano.betonvereniging.studiedag.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The answer to a NetworkRequest. The connection stays open to the caller, which reads headers
 * such as EO-Timestamp from it.
 */
public class NetworkResponse {

    public final HttpURLConnection connection;

    NetworkResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * The whole body as UTF-8 text. For a code of 400 or more this is the error body, which the
     * tasks parse as a JSON error. No body (204, 304, or an error without one) reads as "".
     */
    public String readResponse() throws IOException {
        InputStream in = getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The body as a stream, for downloads. Throws for a code outside 2xx, so that no error page
     * is saved as a file.
     */
    InputStream openBody() throws IOException {
        int code = getResponseCode();
        if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
            throw new IOException("HTTP " + code + " for " + connection.getURL());
        }
        return connection.getInputStream();
    }
}
