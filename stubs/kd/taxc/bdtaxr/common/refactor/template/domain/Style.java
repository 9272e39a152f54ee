// Stand-in for the base module's Style: only what the project calls, written from its callers.
// The style of a spread cell. It is kept as the spread's own JSON object (a map of style keys), so
// reading a style from spread JSON and writing it back keeps every key, including those this class
// has no accessor for; the accessors read and write the keys "hAlign", "locked", "backColor",
// "foreColor", "font" and "formatter". Setting null removes the key.
package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    private static final String H_ALIGN = "hAlign";
    private static final String LOCKED = "locked";
    private static final String BACK_COLOR = "backColor";
    private static final String FORE_COLOR = "foreColor";
    private static final String FONT = "font";
    private static final String FORMATTER = "formatter";

    public Style() {
    }

    public Style(Map<String, Object> other) {
        super(other);
    }

    /** The horizontal alignment; null when the style does not set one. */
    public Integer gethAlign() {
        Object v = get(H_ALIGN);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
    }

    public void sethAlign(int hAlign) {
        putOrRemove(H_ALIGN, Integer.valueOf(hAlign));
    }

    /** Whether the cell is locked; null when the style does not say. */
    public Boolean getLocked() {
        Object v = get(LOCKED);
        if (v == null) {
            return null;
        }
        return v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString().trim());
    }

    public void setLocked(Boolean locked) {
        putOrRemove(LOCKED, locked);
    }

    public String getBackColor() {
        Object v = get(BACK_COLOR);
        return v == null ? null : v.toString();
    }

    public void setBackColor(String backColor) {
        putOrRemove(BACK_COLOR, backColor);
    }

    public String getForeColor() {
        Object v = get(FORE_COLOR);
        return v == null ? null : v.toString();
    }

    public void setForeColor(String foreColor) {
        putOrRemove(FORE_COLOR, foreColor);
    }

    /** The font (the spread's CSS-like font text); null when none. */
    public String getFont() {
        Object v = get(FONT);
        return v == null ? null : v.toString();
    }

    public void setFont(String font) {
        putOrRemove(FONT, font);
    }

    /** The number/date format of the cell (e.g. "0.00"); null when none. */
    public String getFormatter() {
        Object v = get(FORMATTER);
        return v == null ? null : v.toString();
    }

    public void setFormatter(String formatter) {
        putOrRemove(FORMATTER, formatter);
    }

    private void putOrRemove(String key, Object value) {
        if (value == null) {
            remove(key);
        } else {
            put(key, value);
        }
    }
}
