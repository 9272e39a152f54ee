// The stand-in host's attachment files (no host API name). Each file is kept in memory under a
// path "attachments/<uuid>" and belongs to a (form or entity number, pk, attachment panel key).
// Its URL is <UrlService.getDomainContextUrl()>/attachment/download?path=/<path>, which
// FileServiceFactory.getAttachmentFileService().getInputStream(<path>) reads back. The form
// runtime (uploads kept with a saved bill) and the start add files with attach(...).
package host;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.url.UrlService;

public final class Attachments {
    /** One attachment file. */
    public static final class Attachment {
        private final String formId;
        private final String pk;
        private final String attachKey;
        private final String name;
        private final String path;
        private final byte[] bytes;

        Attachment(String formId, String pk, String attachKey, String name, String path, byte[] bytes) {
            this.formId = formId;
            this.pk = pk;
            this.attachKey = attachKey;
            this.name = name;
            this.path = path;
            this.bytes = bytes;
        }

        public String getFormId() {
            return formId;
        }

        public String getPk() {
            return pk;
        }

        public String getAttachKey() {
            return attachKey;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public String getUrl() {
            return UrlService.getDomainContextUrl() + "/attachment/download?path=/" + path;
        }

        public byte[] getBytes() {
            return bytes.clone();
        }
    }

    private static final Map<String, Attachment> BY_PATH = Collections.synchronizedMap(new LinkedHashMap<String, Attachment>());

    private Attachments() {
    }

    /** Keeps a copy of bytes as an attachment of (formId, pk, attachKey); returns it. */
    public static Attachment attach(String formId, Object pk, String attachKey, String name, byte[] bytes) {
        String path = "attachments/" + UUID.randomUUID();
        Attachment a = new Attachment(formId, String.valueOf(pk), attachKey, name, path, bytes.clone());
        BY_PATH.put(path, a);
        return a;
    }

    /** The attachments of (formId, pk, attachKey) in the order they were added; pk compares as text. */
    public static List<Attachment> attachments(String formId, Object pk, String attachKey) {
        List<Attachment> found = new ArrayList<>();
        String key = String.valueOf(pk);
        synchronized (BY_PATH) {
            for (Attachment a : BY_PATH.values()) {
                if (a.formId.equals(formId) && a.pk.equals(key) && a.attachKey.equals(attachKey)) {
                    found.add(a);
                }
            }
        }
        return found;
    }

    /** The bytes of the file at path (a leading "/" is ignored). */
    public static InputStream open(String path) {
        String key = path != null && path.startsWith("/") ? path.substring(1) : path;
        Attachment a = key == null ? null : BY_PATH.get(key);
        if (a == null) {
            throw new IllegalArgumentException("No attachment file at path " + path);
        }
        return new ByteArrayInputStream(a.bytes);
    }
}
