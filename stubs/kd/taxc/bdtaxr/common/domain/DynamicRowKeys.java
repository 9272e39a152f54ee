// Part of the stand-in base module (no counterpart of its own): the cell-key rule the visitors share.
package kd.taxc.bdtaxr.common.domain;

final class DynamicRowKeys {
    private DynamicRowKeys() {
    }

    /** "row#col" for an expanded dynamic-row key "row#index#col" (index a whole number); else null. */
    static String templateKey(String key) {
        String[] parts = key.split("#", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        return parts[0] + "#" + parts[2];
    }
}
