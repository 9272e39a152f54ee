// Stand-in for the base module's TemplateConfigMapBusiness: only what the project calls, written from its callers.
// Smallest honest handling of a template's cell configuration (merge, hide, summary and tip maps, keyed
// by TemplateConfigMapEnum types): the maps are kept as JSON in the spread document, under its root
// member "configMap" (type → map), and read back from there. Applying them to a built template
// (merging, hiding, summing, tips) is not done: the template comes back unchanged. A cell-tip key is
// "<sheet>#<row>#<col>".
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public class TemplateConfigMapBusiness {

    private static final String CONFIG_MAP = "configMap";

    private TemplateConfigMapBusiness() {
    }

    /** Leaves the template unchanged (the configuration is not applied). */
    public static void parseTemplateByConfigMap(DeclareRequestModel requestModel, TemplateVo templateVo, Map<String, String> currentMap,
                                                Map<String, EntityField> typeMap, List<DynamicRowModel> dynRowList, Map<String, String> paramMap) {
        // Nothing to do: see the comment at the top.
    }

    /** Leaves the template unchanged (the configuration is not applied). */
    public static void parseMultiTemplateByConfigMap(DeclareRequestModel requestModel, TemplateVo templateVo, Map<String, String> currentMap,
                                                     Map<String, EntityField> typeMap, List<DynamicRowModel> dynRowList, Map<String, String> paramMap) {
        // Nothing to do: see the comment at the top.
    }

    /** The document with only the given map of one type as its configuration, for a preview. */
    public static String getConfigMapPreviewJsonByType(String json, String type, Map<String, Object> map) {
        JSONObject root = SpreadUtils.parse(json);
        if (root == null) {
            return json;
        }
        JSONObject config = new JSONObject(true);
        config.put(type, map == null ? new LinkedHashMap<String, Object>() : map);
        root.put(CONFIG_MAP, config);
        return root.toJSONString();
    }

    /** The document with the configuration maps stored in it (empty maps left out). */
    public static String saveConfigMapToJson(String json, Map<String, Object> configMap, String showName) {
        JSONObject root = SpreadUtils.parse(json);
        if (root == null) {
            return json;
        }
        JSONObject config = new JSONObject(true);
        if (configMap != null) {
            for (Map.Entry<String, Object> entry : configMap.entrySet()) {
                if (entry.getValue() instanceof Map && !((Map<?, ?>) entry.getValue()).isEmpty()) {
                    config.put(entry.getKey(), entry.getValue());
                }
            }
        }
        if (config.isEmpty()) {
            root.remove(CONFIG_MAP);
        } else {
            root.put(CONFIG_MAP, config);
        }
        return root.toJSONString();
    }

    /**
     * The configuration stored in the document, type → map; a type of the current configuration that
     * the document does not hold gets an empty map. Empty when the document holds no configuration.
     */
    public static Map<String, Object> getConfigMapByJson(String json, Map<String, Object> currentConfigMap) {
        Map<String, Object> result = new LinkedHashMap<>();
        JSONObject root = SpreadUtils.parse(json);
        JSONObject config = root == null ? null : root.getJSONObject(CONFIG_MAP);
        if (config == null) {
            return result;
        }
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            result.put(entry.getKey(), SpreadUtils.plain(entry.getValue()));
        }
        if (currentConfigMap != null) {
            for (String type : currentConfigMap.keySet()) {
                if (!result.containsKey(type)) {
                    result.put(type, new LinkedHashMap<String, Object>());
                }
            }
        }
        return result;
    }

    /**
     * Moves the configuration of a renamed sheet to its new name: keys "<old>#..." or "<old>!..." and
     * text values equal to the old name or starting with "<old>!" are rewritten, in every type's map.
     */
    public static void updateConfigMapBySheetNameChange(Map<String, Object> configMap, String oldName, String newName) {
        if (configMap == null || oldName == null || newName == null || oldName.equals(newName)) {
            return;
        }
        for (Map.Entry<String, Object> entry : configMap.entrySet()) {
            entry.setValue(rename(entry.getValue(), oldName, newName));
        }
    }

    public static String createKeyForCellTip(String sheetName, String row, String col) {
        return sheetName + "#" + row + "#" + col;
    }

    private static Object rename(Object value, String oldName, String newName) {
        if (value instanceof Map) {
            Map<String, Object> renamed = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                renamed.put(renameText(String.valueOf(entry.getKey()), oldName, newName), rename(entry.getValue(), oldName, newName));
            }
            return renamed;
        }
        if (value instanceof List) {
            List<Object> renamed = new ArrayList<>();
            for (Object item : (List<?>) value) {
                renamed.add(rename(item, oldName, newName));
            }
            return renamed;
        }
        if (value instanceof String) {
            return renameText((String) value, oldName, newName);
        }
        return value;
    }

    private static String renameText(String text, String oldName, String newName) {
        if (text.equals(oldName)) {
            return newName;
        }
        if (text.startsWith(oldName + "#") || text.startsWith(oldName + "!")) {
            return newName + text.substring(oldName.length());
        }
        return text;
    }
}
