// Stand-in for the base module's FileEncryptorUtil: only what the project calls, written from its callers.
// A symmetric byte transform for exported files: each byte is XOR-ed with a repeating key, so
// applying it twice gives the input back. (The base module's cipher is not in the project.)
package kd.taxc.bdtaxr.common.util;

import java.nio.charset.StandardCharsets;

public final class FileEncryptorUtil {
    private static final byte[] KEY = "kd.taxc.bdtaxr.FileEncryptorUtil".getBytes(StandardCharsets.UTF_8);

    private FileEncryptorUtil() {
    }

    /** data transformed (a new array); null stays null. */
    public static byte[] encryptDecryptFile(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }
}
