package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the server stand-in: the method (a POST with X-HTTP-Method-Override counts as
 * that method), the path without its leading slash, the query, the headers and the body.
 */
final class Request {

    final String method;
    final String path;
    final Map<String, String> query = new LinkedHashMap<>();
    final byte[] body;
    private final HttpExchange exchange;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = override != null ? override.toUpperCase() : exchange.getRequestMethod().toUpperCase();
        // A request line such as "//dialog/oauth" parses with "dialog" as the authority.
        java.net.URI uri = exchange.getRequestURI();
        String rawPath = (uri.getScheme() == null && uri.getAuthority() != null ? "/" + uri.getAuthority() : "") + uri.getPath();
        path = rawPath.replaceFirst("^/+", "");
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        body = out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    String header(String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value.trim();
    }

    /** The codes of the Account-Code header (one code, or several separated by commas). */
    List<String> accountCodes() {
        List<String> codes = new ArrayList<>();
        for (String code : header("Account-Code").split(",")) {
            if (!code.trim().isEmpty()) {
                codes.add(code.trim());
            }
        }
        return codes;
    }

    /** The ?t= stamp of the request, 0 when there is none or it is not a number. */
    long since() {
        try {
            return Long.parseLong(query.getOrDefault("t", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    Map<String, Object> json() {
        return Json.object(text());
    }

    List<Object> jsonArray() {
        Object value = Json.parse(text());
        return value instanceof List ? Json.list(Json.obj("a", value), "a") : new ArrayList<>();
    }
}
