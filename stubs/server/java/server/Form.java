// A small working replacement for the school's backend, written for this app:
// the request parameters of one call (query string, form-urlencoded body or multipart/form-data body).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Form {
    static final class Part {
        final String filename;
        final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)\\bname=(?:\"([^\"]*)\"|([^;\\s]+))");
    private static final Pattern FILENAME = Pattern.compile("(?i)\\bfilename=(?:\"([^\"]*)\"|([^;\\s]+))");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]*)\"|([^;\\s]+))");

    final Map<String, String> params = new HashMap<>();
    final Map<String, Part> files = new HashMap<>();

    /** The value, or null when the parameter was not sent. */
    String get(String name) {
        return params.get(name);
    }

    static Form parse(HttpExchange ex) throws IOException {
        Form f = new Form();
        f.urlencoded(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            String boundary = group(BOUNDARY, type);
            if (boundary != null) {
                f.multipart(body, boundary);
            }
        } else if (body.length > 0) {
            f.urlencoded(new String(body, StandardCharsets.UTF_8));
        }
        return f;
    }

    private void urlencoded(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(k, v);
            } catch (IllegalArgumentException | IOException e) {
                // a malformed pair is skipped
            }
        }
    }

    /**
     * A part is a file when its Content-Disposition has a filename; its own Content-Type (xUtils
     * sends the literal "multipart/form-data") is not looked at, so nothing nested is parsed.
     */
    private void multipart(byte[] b, String boundary) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf = {'\r', '\n'};
        byte[] blank = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(b, first, 0);
        if (pos < 0) {
            return;
        }
        pos += first.length;
        while (pos + 2 <= b.length && !(b[pos] == '-' && b[pos + 1] == '-')) {
            int hs = indexOf(b, crlf, pos);
            if (hs < 0) {
                return;
            }
            hs += 2;
            int he = indexOf(b, blank, hs - 2);
            if (he < 0) {
                return;
            }
            String headers = he > hs ? new String(b, hs, he - hs, StandardCharsets.UTF_8) : "";
            int ds = he + 4;
            int de = indexOf(b, sep, ds);
            if (de < 0) {
                return;
            }
            String name = group(NAME, headers);
            String filename = group(FILENAME, headers);
            byte[] data = Arrays.copyOfRange(b, ds, de);
            if (name != null) {
                if (filename == null) {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                } else if (!filename.isEmpty()) {
                    files.put(name, new Part(filename, data));
                }
            }
            pos = de + sep.length;
        }
    }

    private static String group(Pattern p, String s) {
        Matcher m = p.matcher(s);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static int indexOf(byte[] b, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (b[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
