// Stand-in for the base module's DimensionCollectionVo: only what the project calls, written from its callers.
// A dimension set: a list of dimensions (type -> member ids). getDimensions() is the live list.
// Members are compared by their text, so a Long 1 and a String "1" are the same member.
// Serialisable as JSON through its no-arg constructor and dimensions property.
package kd.taxc.bdtaxr.common.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

public class DimensionCollectionVo {
    private List<DimensionVo> dimensions;

    public DimensionCollectionVo() {
        this.dimensions = new ArrayList<DimensionVo>();
    }

    public DimensionCollectionVo(List<DimensionVo> dimensions) {
        this.dimensions = dimensions == null ? new ArrayList<DimensionVo>() : new ArrayList<DimensionVo>(dimensions);
    }

    /** One dimension per map entry, in the map's order (description empty). */
    public DimensionCollectionVo(Map<String, List<Object>> dimensionIdMap) {
        this.dimensions = new ArrayList<DimensionVo>();
        if (dimensionIdMap != null) {
            for (Map.Entry<String, List<Object>> entry : dimensionIdMap.entrySet()) {
                List<Object> members = entry.getValue() == null ? new ArrayList<Object>() : new ArrayList<Object>(entry.getValue());
                dimensions.add(new DimensionVo(entry.getKey(), "", members));
            }
        }
    }

    public List<DimensionVo> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<DimensionVo> dimensions) {
        this.dimensions = dimensions == null ? new ArrayList<DimensionVo>() : dimensions;
    }

    /** Dimension type -> member ids, in list order; dimensions of one type are merged. */
    @JSONField(serialize = false)
    public Map<String, List<Object>> getDimensionIdMap() {
        Map<String, List<Object>> map = new LinkedHashMap<String, List<Object>>();
        for (DimensionVo vo : dimensions) {
            List<Object> members = map.get(vo.getDimensionType());
            if (members == null) {
                members = new ArrayList<Object>();
                map.put(vo.getDimensionType(), members);
            }
            if (vo.getDimensionMember() != null) {
                for (Object member : vo.getDimensionMember()) {
                    if (!containsMember(members, member)) {
                        members.add(member);
                    }
                }
            }
        }
        return map;
    }

    /** Adds other's members to this set: into the dimension of the same type, else as a new dimension. */
    public void addAll(DimensionCollectionVo other) {
        if (other == null || other.dimensions == null) {
            return;
        }
        for (DimensionVo vo : other.dimensions) {
            DimensionVo mine = findDimension(vo.getDimensionType());
            List<Object> members = vo.getDimensionMember() == null ? new ArrayList<Object>() : vo.getDimensionMember();
            if (mine == null) {
                dimensions.add(new DimensionVo(vo.getDimensionType(), vo.getDimensionDesc(), new ArrayList<Object>(members)));
                continue;
            }
            List<Object> target = mine.getDimensionMember() == null ? new ArrayList<Object>() : new ArrayList<Object>(mine.getDimensionMember());
            for (Object member : members) {
                if (!containsMember(target, member)) {
                    target.add(member);
                }
            }
            mine.setDimensionMember(target);
        }
    }

    /**
     * The members of this set that other lacks, per dimension type. A type other does not have at all
     * comes whole; a type whose members other all has is left out.
     */
    public DimensionCollectionVo subtract(DimensionCollectionVo other) {
        DimensionCollectionVo result = new DimensionCollectionVo();
        for (DimensionVo vo : dimensions) {
            List<Object> members = vo.getDimensionMember() == null ? new ArrayList<Object>() : vo.getDimensionMember();
            DimensionVo theirs = other == null ? null : other.findDimension(vo.getDimensionType());
            if (theirs == null) {
                result.dimensions.add(new DimensionVo(vo.getDimensionType(), vo.getDimensionDesc(), new ArrayList<Object>(members)));
                continue;
            }
            List<Object> theirMembers = theirs.getDimensionMember() == null ? new ArrayList<Object>() : theirs.getDimensionMember();
            List<Object> rest = new ArrayList<Object>();
            for (Object member : members) {
                if (!containsMember(theirMembers, member)) {
                    rest.add(member);
                }
            }
            if (!rest.isEmpty()) {
                result.dimensions.add(new DimensionVo(vo.getDimensionType(), vo.getDimensionDesc(), rest));
            }
        }
        return result;
    }

    /** True when no dimension carries a member. */
    @JSONField(serialize = false)
    public boolean isEmpty() {
        for (DimensionVo vo : dimensions) {
            if (vo.getDimensionMember() != null && !vo.getDimensionMember().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private DimensionVo findDimension(String type) {
        for (DimensionVo vo : dimensions) {
            if (type == null ? vo.getDimensionType() == null : type.equals(vo.getDimensionType())) {
                return vo;
            }
        }
        return null;
    }

    private static boolean containsMember(List<Object> members, Object member) {
        String text = String.valueOf(member);
        for (Object m : members) {
            if (String.valueOf(m).equals(text)) {
                return true;
            }
        }
        return false;
    }
}
