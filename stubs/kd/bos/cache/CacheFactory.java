// Stand-in for the host's CacheFactory: the caches of the host, kept in this process.
package kd.bos.cache;

import host.TempFiles;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The temp file cache; it is also a kd.bos.cache.tempfile.TempFileCacheDownloadable. */
    public TempFileCache getTempFileCache() {
        return TempFiles.instance();
    }
}
