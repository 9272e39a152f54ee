// Stand-in for the host's ValueMapItem: only what the project calls, written from its callers.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a drop-down field: its stored value and its caption. */
public class ValueMapItem {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
