/*
 * Part of the stand-in for the app's web API (see ApiServer): reads the fields of a request as the app sends them,
 * multipart/form-data as MultiPartFormOutputStream writes it (CRLF framing, "Content-Disposition: form-data;
 * name=...", file parts with filename and Content-Type), application/x-www-form-urlencoded bodies and query strings.
 */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Form {
    private static final byte[] HEADER_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    /** Text fields, name -> value. */
    final Map<String, String> fields = new LinkedHashMap<>();
    /** File parts, field name -> byte count. */
    final Map<String, Integer> files = new LinkedHashMap<>();

    static Form read(String contentType, byte[] body) {
        Form form = new Form();
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/form-data")) {
            String boundary = attribute(contentType, "boundary");
            if (boundary != null) form.readParts(boundary, body);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form.fields.putAll(query(new String(body, StandardCharsets.UTF_8)));
        }
        return form;
    }

    /** Parses "a=1&b=2" (URL-encoded, UTF-8); null or empty gives an empty map. */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private void readParts(String boundary, byte[] body) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextPart = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return; // closing boundary
            start += 2; // the CRLF that ends the boundary line
            int headersEnd = indexOf(body, HEADER_END, start);
            if (headersEnd < 0) return;
            int contentStart = headersEnd + HEADER_END.length;
            int end = indexOf(body, nextPart, contentStart);
            if (end < 0) return;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) files.put(name, end - contentStart);
                else fields.put(name, new String(body, contentStart, end - contentStart, StandardCharsets.UTF_8));
            }
            at = end + 2;
        }
    }

    /** The value of {@code key=value} or {@code key="value"} in a header. */
    private static String attribute(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
