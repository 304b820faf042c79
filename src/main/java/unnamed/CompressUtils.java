/*
 * Deflates and inflates byte arrays entirely in memory, using the zlib format. compress turns a
 * stream failure into an IllegalStateException, while decompress returns null for input that fails
 * to inflate.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class CompressUtils {
    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the deflater in try-with-resources finishes the zlib stream, so the bytes are
        // read out only after the block ends.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[4096];
            int len;
            // The loop ends when read returns -1 at the end of the inflated data; the 4096-byte
            // buffer limits each copy, not the total size.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
