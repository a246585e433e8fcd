/*
 * Part of the stand-in server (see StubServer): one request as the handlers see it, with the
 * helpers they answer through, and the small JSON helpers they share.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Req {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    final HttpExchange x;
    final String host, method, path;
    final Map<String, String> q = new HashMap<>();
    final byte[] body;

    Req(HttpExchange x) throws IOException {
        this.x = x;
        String h = x.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
        method = x.getRequestMethod();
        path = x.getRequestURI().getPath();
        String query = x.getRequestURI().getRawQuery();
        if (query != null) for (String kv : query.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
        body = x.getRequestBody().readAllBytes();
    }

    String header(String name) {
        String v = x.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    /** A query value decoded with '+' kept as '+' (Base64 values sent unencoded). */
    String raw(String name) {
        String query = x.getRequestURI().getRawQuery();
        if (query != null) for (String kv : query.split("&"))
            if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1).replace("+", "%2B"), UTF_8);
        return "";
    }

    String text() { return new String(body, UTF_8); }

    JsonElement json() { return JsonParser.parseString(text()); }

    /** Path segments, without empty ones: "/a//b/" gives [a, b]. */
    String[] segments() {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    void send(int code, String type, byte[] b) throws IOException {
        String range = header("Range");
        int from = 0, to = b.length - 1;
        // Only one range of the form bytes=N- or bytes=N-M is honoured. Suffix and multi-range
        // headers get the whole body with 200. A start at or past the end gets 206 with no body,
        // where a server following RFC 9110 answers 416.
        if (code == 200 && range.matches("bytes=\\d+-\\d*")) {
            String[] p = range.substring(6).split("-", -1);
            from = Math.min(Integer.parseInt(p[0]), b.length);
            if (!p[1].isEmpty()) to = Math.min(Integer.parseInt(p[1]), b.length - 1);
            code = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        int len = Math.max(0, to - from + 1);
        boolean none = method.equals("HEAD") || code == 204 || len == 0;
        x.sendResponseHeaders(code, none ? -1 : len);
        if (!none) try (OutputStream out = x.getResponseBody()) {
            out.write(b, from, len);
        }
    }

    void text(int code, String type, String s) throws IOException { send(code, type, s.getBytes(UTF_8)); }

    void json(int code, Object o) throws IOException {
        text(code, "application/json; charset=utf-8", o instanceof String ? (String) o : GSON.toJson(o));
    }

    void fail(int code, String message) {
        try {
            json(code, obj("error", message));
        } catch (IOException ignored) {
            // the client has gone
        }
    }

    void redirect(String to) throws IOException {
        x.getResponseHeaders().set("Location", to);
        send(302, "text/plain", new byte[0]);
    }

    /** Builds a JSON object from key, value pairs (values: strings, numbers, booleans, JSON). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static JsonObject child(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    /** UTC time as "yyyy-MM-ddTHH:mm:ss.SSSZ". */
    static String iso(Instant t) { return ISO.format(t); }

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
}
