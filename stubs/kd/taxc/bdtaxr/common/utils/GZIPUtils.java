// Stand-in for the base module's GZIPUtils: only what the project calls, written from its callers.
// Text <-> gzip <-> Base64, in UTF-8; uncompressFromBase64(compressToBase64(s)) gives s back.
package kd.taxc.bdtaxr.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GZIPUtils {
    private GZIPUtils() {
    }

    /** text gzip-compressed and Base64-encoded; null stays null. */
    public static String compressToBase64(String text) {
        if (text == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
            gzip.close();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text that compressToBase64 turned into base64; null stays null. */
    public static String uncompressFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = gzip.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            gzip.close();
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
