// Stand-in for the host's TempFileCacheDownloadable: finds a temp file by the configKey and id
// parameters of its URL (implemented by host.TempFiles).
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public interface TempFileCacheDownloadable {
    Content get(String configKey, String id);

    /** A found temp file. */
    class Content {
        private final byte[] bytes;

        public Content(byte[] bytes) {
            this.bytes = bytes.clone();
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }
    }
}
