/*
 * Renders bytes as lowercase hex, two digits each, and decodes bytes as UTF-8 text.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

public final class HexUtils {
    public static String toHex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte b : data) {
            // Masking gives a value from 0 to 255, so -1 becomes 255 and prints as ff.
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }

    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
