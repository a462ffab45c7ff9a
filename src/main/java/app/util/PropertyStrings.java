/*
 * Loads a UTF-8 key=value resource into a Hashtable once, in the constructor, and getString looks
 * texts up there, giving back the key when none is found.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Texts read from a UTF-8 resource of key=value lines, the CLDC way (a phone has no
 * java.util.Properties). Lines starting with '#' are comments. A missing key gives the key itself.
 */
public class PropertyStrings {

    /**
     * Filled only by the constructor; if the resource can't be read it stays empty, so every
     * lookup returns its key.
     */
    private Hashtable values = new Hashtable();

    public PropertyStrings(String resource) {
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // Decoding the whole resource at once keeps multi-byte UTF-8 characters from being
            // split across the 512-byte reads.
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                int eq = line.indexOf('=');
                // eq > 0 skips lines with no '=' and lines whose key would be empty. Only the key
                // is trimmed, so "a = b" maps "a" to " b"; a repeated key keeps its last value.
                if (eq > 0 && !line.startsWith("#")) {
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1));
                }
                // Steps past the newline; on a last line with no newline, end equals the length,
                // which ends the loop.
                start = end + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getString(String key) {
        String value = (String) values.get(key);
        return value == null ? key : value;
    }
}
