// Stand-in for the base module's DimensionVo: only what the project calls, written from its callers.
// One dimension of a dimension set: its type (the member entity, e.g. bd_taxcategory), a
// description, and the member ids. Member ids are Long (or String for entities with a text key):
// whole numbers read back from JSON as Integer are turned into Long.
package kd.taxc.bdtaxr.common.vo;

import java.util.ArrayList;
import java.util.List;

public class DimensionVo {
    private String dimensionType;
    private String dimensionDesc;
    private List<Object> dimensionMember;

    public DimensionVo() {
    }

    public DimensionVo(String dimensionType, String dimensionDesc, List<Object> dimensionMember) {
        this.dimensionType = dimensionType;
        this.dimensionDesc = dimensionDesc;
        this.dimensionMember = longIds(dimensionMember);
    }

    public String getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(String dimensionType) {
        this.dimensionType = dimensionType;
    }

    public String getDimensionDesc() {
        return dimensionDesc;
    }

    public void setDimensionDesc(String dimensionDesc) {
        this.dimensionDesc = dimensionDesc;
    }

    public List<Object> getDimensionMember() {
        return dimensionMember;
    }

    public void setDimensionMember(List<Object> dimensionMember) {
        this.dimensionMember = longIds(dimensionMember);
    }

    /** members, with Integer and Short ids as Long (a new list only when one had to change). */
    private static List<Object> longIds(List<Object> members) {
        if (members == null) {
            return null;
        }
        boolean change = false;
        for (Object m : members) {
            if (m instanceof Integer || m instanceof Short) {
                change = true;
                break;
            }
        }
        if (!change) {
            return members;
        }
        List<Object> ids = new ArrayList<Object>(members.size());
        for (Object m : members) {
            ids.add(m instanceof Integer || m instanceof Short ? (Object) Long.valueOf(((Number) m).longValue()) : m);
        }
        return ids;
    }
}
