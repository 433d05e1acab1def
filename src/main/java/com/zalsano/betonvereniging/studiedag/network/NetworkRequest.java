package com.zalsano.betonvereniging.studiedag.network;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request: the URL, the method, the headers and an optional body. Network.doRequest
 * sends it.
 */
public class NetworkRequest {

    /**
     * The methods the tasks use. HttpURLConnection sends only the standard verbs, so RESET goes
     * out as a POST that names RESET in the X-HTTP-Method-Override header.
     */
    public enum Method {
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        DELETE("DELETE"),
        RESET("POST");

        private final String httpMethod;

        Method(String httpMethod) {
            this.httpMethod = httpMethod;
        }

        String getHttpMethod() {
            return httpMethod;
        }
    }

    private final String url;
    private final Method method;
    private final Map<String, String> headers;
    private byte[] data;

    /**
     * A GET without headers, as used for images and pages.
     */
    public NetworkRequest(String url) {
        this(url, null, Method.GET, null);
    }

    /**
     * data is the body, or null for none; setData can set it later. Null headers means none.
     */
    public NetworkRequest(String url, String data, Method method, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.headers = headers == null ? new HashMap<String, String>() : headers;
        setData(data);
    }

    /**
     * The body as text, sent as UTF-8. Null removes the body.
     */
    public void setData(String data) {
        this.data = data == null ? null : data.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * The body as raw bytes, for example an uploaded JPEG.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public Method getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getData() {
        return data;
    }
}
