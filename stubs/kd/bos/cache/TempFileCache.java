// Stand-in for the host's TempFileCache: keeps files for a while under a URL (implemented by
// host.TempFiles, which also implements TempFileCacheDownloadable, as callers cast to it).
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Stores what the stream holds and returns its URL. */
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    String saveAsUrl(String name, byte[] bytes, int timeoutSeconds);

    /** The bytes stored under a URL that saveAsUrl gave (with or without the domain part). */
    InputStream getInputStream(String url);
}
