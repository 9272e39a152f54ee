// The stand-in host's page cache (no host API name): one per open form, string values by key.
package host;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    @Override
    public void saveChanges() {
        // values are kept as they are put
    }
}
