// Stand-in for the host's LocaleString: only what the project calls, written from its callers.
package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * A text in several languages, kept as language -> text. The stand-in runs in one language,
 * zh_CN, which is also the current one.
 */
public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** The text in the current language. */
    public String getLocaleValue() {
        return get(ZH_CN);
    }

    public void setLocaleValue(String value) {
        put(ZH_CN, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
