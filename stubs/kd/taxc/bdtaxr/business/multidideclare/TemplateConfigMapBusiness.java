// Stand-in for the base module's TemplateConfigMapBusiness: only what the project calls, written from its callers.
// A template's cell configuration (merge, hide, summary and tip maps, keyed by TemplateConfigMapEnum
// types) is kept as JSON in the spread document, under its root member "configMap" (type -> map), and
// read back from there. Building a template applies it: each sheet reads the configuration of its own
// record's content_tag (tpo_template; the sheet's database id, else the template's id), and every entry
// "<spread sheet name>!<A1>:<B2>" of the merge map merges that range of the sheet (its first cell gets
// the range's rowCount/colCount, the cells it covers leave the row list, as SpreadUtils lays out a
// merged range), every such entry of the hide map hides the range's cells. Smallest honest: tips
// (key "<sheet>#<row>#<col>") and summaries are not applied, since Cell and Sheet have no field for them.
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.TemplateConfigMapEnum;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public class TemplateConfigMapBusiness {

    private static final String CONFIG_MAP = "configMap";

    private TemplateConfigMapBusiness() {
    }

    /** Applies the merge and hide settings to the template's sheets (see the comment at the top). */
    public static void parseTemplateByConfigMap(DeclareRequestModel requestModel, TemplateVo templateVo, Map<String, String> currentMap,
                                                Map<String, EntityField> typeMap, List<DynamicRowModel> dynRowList, Map<String, String> paramMap) {
        for (Sheet sheet : templateVo.getTemplate()) {
            long id = sheet.getDbId() != 0L ? sheet.getDbId() : templateVo.getTemplateId();
            DynamicObject record = QueryServiceHelper.queryOne("tpo_template", "id,content_tag", new QFilter[]{new QFilter("id", "=", id)});
            String json = record == null ? null : record.getString("content_tag");
            List<Sheet> spread = SpreadUtils.getSheets(json, null);
            String name = sheet.getIndex() < spread.size() ? spread.get(sheet.getIndex()).getName() : sheet.getName();
            Map<String, Object> config = getConfigMapByJson(json, null);
            for (int[] r : ranges(config.get(TemplateConfigMapEnum.CELLMERGE.getType()), name)) {
                for (List<Cell> row : sheet.getRowList()) {
                    row.removeIf(cell -> in(cell, r) && (cell.getRow() != r[0] || cell.getCol() != r[1]));
                    row.stream().filter(cell -> cell.getRow() == r[0] && cell.getCol() == r[1]).forEach(cell -> {
                        cell.setRowCount(r[2] - r[0] + 1);
                        cell.setColCount(r[3] - r[1] + 1);
                    });
                }
            }
            for (int[] range : ranges(config.get(TemplateConfigMapEnum.CELLHIDE.getType()), name)) {
                sheet.getRowList().forEach(row -> row.stream().filter(cell -> in(cell, range)).forEach(cell -> cell.setHide(true)));
            }
        }
    }

    /** The same for a template built of sheets (each sheet reads its own record's configuration). */
    public static void parseMultiTemplateByConfigMap(DeclareRequestModel requestModel, TemplateVo templateVo, Map<String, String> currentMap,
                                                     Map<String, EntityField> typeMap, List<DynamicRowModel> dynRowList, Map<String, String> paramMap) {
        parseTemplateByConfigMap(requestModel, templateVo, currentMap, typeMap, dynRowList, paramMap);
    }

    /** The ranges {firstRow, firstCol, lastRow, lastCol} (zero-based) that a map's keys "<sheet>!<A1>:<B2>" give the sheet. */
    private static List<int[]> ranges(Object map, String sheetName) {
        List<int[]> result = new ArrayList<>();
        if (map instanceof Map) {
            for (Object key : ((Map<?, ?>) map).keySet()) {
                String text = String.valueOf(key);
                int bang = text.lastIndexOf('!');
                if (bang > 0 && text.substring(0, bang).equals(sheetName)) {
                    String[] ends = text.substring(bang + 1).split(":");
                    int[] first = coordinate(ends[0]);
                    int[] last = coordinate(ends[ends.length - 1]);
                    result.add(new int[]{first[0], first[1], last[0], last[1]});
                }
            }
        }
        return result;
    }

    /** A spreadsheet coordinate as a zero-based {row, col}: "B2" gives {1, 1}. */
    private static int[] coordinate(String text) {
        int i = 0;
        int col = 0;
        while (i < text.length() && Character.isLetter(text.charAt(i))) {
            col = col * 26 + Character.toUpperCase(text.charAt(i)) - 'A' + 1;
            i++;
        }
        return new int[]{Integer.parseInt(text.substring(i).trim()) - 1, col - 1};
    }

    private static boolean in(Cell cell, int[] range) {
        return cell.getRow() >= range[0] && cell.getRow() <= range[2] && cell.getCol() >= range[1] && cell.getCol() <= range[3];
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
