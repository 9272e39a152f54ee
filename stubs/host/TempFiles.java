// The stand-in host's temporary file cache (no host API name). Files are kept in memory under a
// generated id and named by a URL of the form
//   <UrlService.getDomainContextUrl()>/tempfile/download?configKey=tempfiles&id=tempfile-<uuid>
// whose configKey and id parameters give them back (TempFileCacheDownloadable.get), as does the
// URL itself with or without the domain part (TempFileCache.getInputStream). The start reaches the
// stored files through all(), get(url) and the put methods (uploads).
package host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.url.UrlService;

public final class TempFiles implements TempFileCache, TempFileCacheDownloadable {
    /** The configKey every temp file URL carries. */
    public static final String CONFIG_KEY = "tempfiles";

    /** One stored file. */
    public static final class TempFile {
        private final String id;
        private final String name;
        private final String url;
        private final byte[] bytes;
        private final int timeoutSeconds;

        TempFile(String id, String name, String url, byte[] bytes, int timeoutSeconds) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.bytes = bytes;
            this.timeoutSeconds = timeoutSeconds;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public byte[] getBytes() {
            return bytes.clone();
        }

        /** The time to keep the file the caller asked for (not enforced: files stay for the run). */
        public int getTimeoutSeconds() {
            return timeoutSeconds;
        }
    }

    private static final TempFiles INSTANCE = new TempFiles();
    private static final Map<String, TempFile> FILES = Collections.synchronizedMap(new LinkedHashMap<String, TempFile>());

    private TempFiles() {
    }

    public static TempFiles instance() {
        return INSTANCE;
    }

    /** Stores a copy of bytes under a new id and returns the file's URL. */
    public static String put(String name, byte[] bytes, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID();
        String url = UrlService.getDomainContextUrl() + "/tempfile/download?configKey=" + CONFIG_KEY + "&id=" + id;
        FILES.put(id, new TempFile(id, name, url, bytes.clone(), timeoutSeconds));
        return url;
    }

    /** Reads the stream to its end and stores it (the stream is not closed). */
    public static String put(String name, InputStream in, int timeoutSeconds) {
        return put(name, readAll(in), timeoutSeconds);
    }

    /** The file a temp file URL (with or without its domain part) names. */
    public static TempFile get(String url) {
        String id = param(url, "id");
        TempFile file = id == null ? null : FILES.get(id);
        if (file == null) {
            throw new IllegalArgumentException("No temp file for URL " + url);
        }
        return file;
    }

    /** Every stored file, oldest first. */
    public static List<TempFile> all() {
        synchronized (FILES) {
            return new ArrayList<>(FILES.values());
        }
    }

    @Override
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return put(name, in, timeoutSeconds);
    }

    @Override
    public String saveAsUrl(String name, byte[] bytes, int timeoutSeconds) {
        return put(name, bytes, timeoutSeconds);
    }

    @Override
    public InputStream getInputStream(String url) {
        return new ByteArrayInputStream(get(url).bytes);
    }

    @Override
    public TempFileCacheDownloadable.Content get(String configKey, String id) {
        TempFile file = id == null ? null : FILES.get(id);
        if (!CONFIG_KEY.equals(configKey) || file == null) {
            throw new IllegalArgumentException("No temp file for configKey=" + configKey + ", id=" + id);
        }
        return new TempFileCacheDownloadable.Content(file.bytes);
    }

    private static String param(String url, String key) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        String query = q < 0 ? url : url.substring(q + 1);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
