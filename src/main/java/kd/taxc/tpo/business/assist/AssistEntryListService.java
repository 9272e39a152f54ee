/*
 * Splits a cell identifier of the form entity#…#key and uses the two parts for table-data lookups.
 * getCellData does the split. getFieldHideList maps the entity part to the field names kept
 * hidden. getKeyName resolves the key part to a field name through entity metadata. The hide lists
 * live in a static map that is filled once when the class loads.
 */
package kd.taxc.tpo.business.assist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 辅助核对-表数据特殊处理
 */
public class AssistEntryListService {

    public final static String ENTITY = "entity";
    public final static String KEY = "key";

    // 表数据隐藏字段列表
    public static final Map<String, List<String>> FIELD_HIDE_LIST = new HashMap<>();

    static {
        // These lists come from Arrays.asList, so they are fixed-size. getFieldHideList hands them
        // out as they are, so callers cannot add or remove entries.
        FIELD_HIDE_LIST.put("tcvat_ybnsr_trccfhdncp", Arrays.asList("policy", "filterwhere", "startdate", "enddate"));
        FIELD_HIDE_LIST.put("tcvat_ybnsr_gjncpzjxshd", Arrays.asList("policy", "filterwhere", "startdate", "enddate"));
        FIELD_HIDE_LIST.put("tcvat_rule_jjdj", Arrays.asList("policy", "filterwhere"));
    }

    /**
     * 获取不需要展示的隐藏字段
     */
    public static List<String> getFieldHideList(String cellId) {
        // A blank cellId, or an entity with no entry in FIELD_HIDE_LIST, yields a new empty list
        // rather than null.
        Map<String, String> cellData = getCellData(cellId);
        String entity = cellData.get(ENTITY);
        if (StringUtil.isNotBlank(entity)) {
            List<String> list = FIELD_HIDE_LIST.get(entity);
            if (list != null) {
                return list;
            }
        }
        return new ArrayList<>();
    }

    /**
     * 获取表数据-key字段名称
     */
    public static String getKeyName(String cellId) {
        Map<String, String> cellData = getCellData(cellId);
        String entity = cellData.get(ENTITY);
        String key = cellData.get(KEY);
        if (StringUtil.isNotBlank(entity) && StringUtil.isNotBlank(key)) {
            EntityInfo metadata = MetadataUtil.getEntityById(entity);
            if (metadata != null) {
                List<EntityField> fieldList = metadata.getFieldList();
                // Only the first field whose id equals the key is used. Null is returned when
                // either part is blank, when no metadata is found, or when no field matches.
                Optional<EntityField> field = fieldList.stream().filter(e -> key.equals(e.getFieldId())).findFirst();
                if (field.isPresent()) {
                    return field.get().getFieldName();
                }
            }
        }
        return null;
    }

    /**
     * 规整表数据
     */
    public static Map<String, String> getCellData(String cellId){
        HashMap<String, String> result = new HashMap<>();
        if (StringUtil.isNotBlank(cellId)) {
            // A non-blank cellId must contain '#': otherwise indexOf gives -1 and substring
            // throws. The entity is the text before the first '#' and the key is the text after
            // the last one, so "E#M#K" gives E and K, and "E#K" gives the same.
            String entity = cellId.substring(0, cellId.indexOf("#"));
            result.put(ENTITY, entity);
            String key = cellId.substring(cellId.lastIndexOf("#") + 1);
            result.put(KEY, key);
        }
        return result;
    }
}
