// Stand-in for the app's server (not the real one): HTTP request parsing (query string,
// application/x-www-form-urlencoded, multipart/form-data) and reply helpers.
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parses an incoming HttpExchange into a Req and writes replies back. parse lowercases the Host
 * header and drops its port, keeping a bracketed IPv6 literal whole. It decodes query parameters
 * first and then the body into the same map, so a body value replaces a query value with the same
 * name. A multipart body goes through multipart, part and attr: text parts become params, while
 * parts with a filename, or named userfile or media_image, become files. json and text both go
 * through send, which sends no body when the data is empty and then closes the exchange.
 */
final class Http {
    static final ObjectMapper JSON = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /** An uploaded file part. */
    record Upload(String filename, String contentType, byte[] data) {}

    /** A parsed request: host without port, path, params (query then body; body wins) and files. */
    static final class Req {
        String method, host, path;
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, Upload> files = new HashMap<>();

        String s(String k) { return p.get(k); }

        /** Integer param; accepts "12", "12.0", "true"/"false"; otherwise the default. */
        int i(String k, int def) {
            Integer v = intOrNull(k);
            return v == null ? def : v;
        }

        Integer intOrNull(String k) {
            String v = p.get(k);
            if (v == null) return null;
            v = v.trim();
            if (v.equalsIgnoreCase("true")) return 1;
            if (v.equalsIgnoreCase("false")) return 0;
            try { return Integer.parseInt(v); } catch (NumberFormatException e) { /* try double */ }
            try {
                double d = Double.parseDouble(v);
                return Double.isFinite(d) ? (int) d : null;
            } catch (NumberFormatException e) { return null; }
        }

        /** Double param; "NaN", infinities, empty, "null" and junk count as absent. E-notation is fine. */
        Double d(String k) {
            String v = p.get(k);
            if (v == null) return null;
            try {
                double d = Double.parseDouble(v.trim());
                return Double.isFinite(d) ? d : null;
            } catch (NumberFormatException e) { return null; }
        }
    }

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "";
        host = host.trim().toLowerCase(Locale.ROOT);
        if (host.startsWith("[")) host = host.substring(0, host.indexOf(']') + 1);
        else if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
        r.host = host;
        r.path = ex.getRequestURI().getRawPath();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) form(q, r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String ctl = ct == null ? "" : ct.toLowerCase(Locale.ROOT);
        if (ctl.startsWith("multipart/")) multipart(body, ct, r);
        else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), r.p);
        return r;
    }

    static void form(String s, Map<String, String> out) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                out.put(k, v);
            }
        }
    }

    /** Minimal multipart/form-data parser: text parts become params, parts with a filename become files. */
    static void multipart(byte[] body, String contentType, Req r) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = part.substring(9);
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
                    boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            else if (start < body.length && body[start] == '\n') start += 1;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next; // strip the CRLF that precedes the next delimiter
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            part(body, start, end, r);
            pos = next;
        }
    }

    private static void part(byte[] b, int start, int end, Req r) {
        int hdrEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int skip = 4;
        if (hdrEnd < 0 || hdrEnd > end) { hdrEnd = indexOf(b, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); skip = 2; }
        if (hdrEnd < 0 || hdrEnd > end) return;
        String headers = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
        String name = null, filename = null, type = null;
        for (String line : headers.split("\r?\n")) {
            String l = line.toLowerCase(Locale.ROOT);
            if (l.startsWith("content-disposition:")) {
                name = attr(line, "name");
                filename = attr(line, "filename");
            } else if (l.startsWith("content-type:")) {
                type = line.substring(13).trim();
            }
        }
        if (name == null) return;
        int dataStart = Math.min(hdrEnd + skip, end);
        byte[] data = java.util.Arrays.copyOfRange(b, dataStart, end);
        if (filename != null || name.equals("userfile") || name.equals("media_image"))
            r.files.put(name, new Upload(filename, type, data));
        else
            r.p.put(name, new String(data, StandardCharsets.UTF_8));
    }

    /** Value of attribute a (name="x" or name=x) in a Content-Disposition line; ignores filename* and the like. */
    private static String attr(String line, String a) {
        for (String seg : line.split(";")) {
            seg = seg.trim();
            int eq = seg.indexOf('=');
            if (eq < 0 || !seg.substring(0, eq).trim().equalsIgnoreCase(a)) continue;
            String v = seg.substring(eq + 1).trim();
            if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(data); }
        ex.close();
    }

    static void text(HttpExchange ex, int code, String msg) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", msg.getBytes(StandardCharsets.UTF_8));
    }
}
