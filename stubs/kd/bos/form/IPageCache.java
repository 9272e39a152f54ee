// Stand-in for the host's IPageCache: only what the project calls, written from its callers.
// String values kept per page; the form runtime (package host) implements it and records writes.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    /** The value under key, or null when none was put. */
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** Every key and value of the page. */
    Map<String, String> getAll();

    /** Makes the pending writes lasting (the host keeps them beyond the current request). */
    void saveChanges();
}
