// Stand-in for the base module's DeclareDataVersionEnum: only what the project calls, written from its callers.
// How a declaration's cell values are stored (the head's "declaredataversion"): in second-version
// entity tables, or as one gzip/Base64 JSON text. The stored codes are not in the project (it writes
// LARGETEXTFIELD.getValue() and reads it back): each code is the constant's name in lower case.
package kd.taxc.bdtaxr.common.enums;

public enum DeclareDataVersionEnum {
    ENTITYTABLE("entitytable"),
    LARGETEXTFIELD("largetextfield");

    private final String value;

    DeclareDataVersionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The version stored as value; null when value is null or unknown. */
    public static DeclareDataVersionEnum getEnumByValue(String value) {
        if (value == null) {
            return null;
        }
        for (DeclareDataVersionEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
