/*
 * Builds a lookup from a cell position, written sheetName#row#col, to an EntityField describing
 * the report item bound to that cell, for importing spreadsheet templates. Report items come
 * either from the entry rows of one tpo_template record or from the sheets of a multi-sheet
 * template chosen by dimensions and period, each keyed by its row-column code. The template's
 * spreadsheet JSON is then scanned, and every visible cell whose text carries a known code is
 * mapped to its field and stamped with that cell's Excel number format.
 */
package kd.taxc.tpo.business.multidideclare;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;

/**
 * @description excel导入服务
 */
public class ImportService {
    private static Log logger = LogFactory.getLog(ImportService.class);
    /**
     * A directory under the user's home folder, ending in a separator so file names can be
     * appended directly.
     */
    public static final String BASE_PATH = System.getProperty("user.home") + File.separator + "template" + File.separator;

    /**
     * Returns an empty map for a null template; otherwise the result comes from scanning the
     * template's content_tag JSON.
     */
    public static Map<String,EntityField> queryTemplateField(DynamicObject templateObject){
        Map<String,EntityField> map = new HashMap<>(16);

        if(templateObject!=null){
            DynamicObject typeObject = (DynamicObject) templateObject.get("type");
            Map<String,EntityField> fieldMap = new HashMap<>(16);
            // 模板信息
            Long templateID = (Long)templateObject.get("id");
            QFilter filter = new QFilter("id","=", templateID);
            DynamicObjectCollection reportItem = QueryServiceHelper.query("tpo_template","entryentity.rowcol,entryentity.reportitem.name", new QFilter[]{filter});

            Map<String,String> listTab = new HashMap<>(reportItem.size());
            Map<String,String> listNameTab = new HashMap<>(reportItem.size());
            for (DynamicObject object : reportItem) {
                String key = object.getString("entryentity.rowcol");
                // Entry rows without a row-column code cannot be matched to a cell and are
                // skipped.
                if(key == null){
                    continue;
                }
                // The part before the first # becomes the entity id, e.g. 3#5 gives 3; a code
                // without # is used whole.
                String row = key.split("#")[0];
                listTab.put(key, row);
                String name = object.getString("entryentity.reportitem.name");
                // A missing report item name is stored as an empty string.
                listNameTab.put(key,name==null?"":name);
            }

            //  循环模板数据 配置对应字段
            for (Map.Entry<String, String> entity : listTab.entrySet()) {
                EntityField e = new EntityField();
                e.setEntityId(entity.getValue());
                e.setFieldId(entity.getKey());
                e.setFieldName(listNameTab.get(entity.getKey()));
                fieldMap.put(entity.getKey(),e);

            }
            String jsonString = templateObject.getString("content_tag");
            return queryTemplateField(fieldMap,jsonString);
        }

        return map;


    }


    /**
     * Only cells whose text matches a fieldMap key appear in the result. The same EntityField
     * instance is stored for every cell using its code and is changed in place, so all those
     * entries share the formatter of the last styled cell.
     */
    public static Map<String,EntityField> queryTemplateField(Map<String,EntityField> fieldMap,String jsonString){
        Map<String,EntityField> map = new HashMap<>(16);
        LinkedHashMap<String,LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);
        for (Iterator<Map.Entry<String, LinkedHashMap>> iterator = jsonMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, LinkedHashMap> entry = iterator.next();
            // Skips null entries, the excluded sheet and sheets marked invisible.
            if(null==entry||isContainsExcludeSheet(entry)||SpreadUtils.isSheetInvisible(entry)){
                continue;
            }
            String sheetName = (String)entry.getValue().get("name");
            Map<String, List<Cell>> dataMap = SpreadUtils.getDataCell(entry,SpreadUtils.parseStyles(JSONObject.parseObject(jsonString)), new ArrayList<>());

            for(Map.Entry<String, List<Cell>> data:dataMap.entrySet()){
                for(Cell cell:data.getValue()){
                    String text = cell.getText();
                    if(text==null||!text.contains("#")){
                        continue;
                    }
                    if(text.contains("{")){
                        // Placeholder markup is stripped before the lookup, so ${x#y} becomes x#y.
                        text = text.replace("${","").replace("}","");
                    }
                    EntityField entityField = fieldMap.get(text);
                    if(entityField!=null){
                        if(cell.getStyle()!=null){
                            entityField.setExcelFormatter(cell.getStyle().getFormatter());
                        }
                        // The sheet name is part of the key, so the same row and column on
                        // different sheets stay separate.
                        map.put(sheetName+"#"+cell.getRow()+"#"+cell.getCol(),entityField);
                    }
                }
            }
        }

        return map;
    }

    /**
     * Compares the sheet's map key with one localized sheet name; a null entry is never excluded.
     */
    private static boolean isContainsExcludeSheet(Map.Entry<String, LinkedHashMap> entry) {
        boolean check = false;
        if (null != entry){
            Set<String> set = new HashSet<>();
            set.add(ResManager.loadKDString("名册信息表", "ExportService_0", "taxc-tpo", new Object[0]));
            check = set.contains(entry.getKey());
        }
        return check;
    }

    /**
     * Loads the template's sheets for the given dimensions and period, gathers their report items
     * into one field map, and merges each sheet's cell map. Since keys start with the sheet name,
     * a later sheet overwrites an earlier one only when their names repeat.
     */
    public static Map<String, EntityField> queryTemplateField(Long templateId, DimensionCollectionVo dimensions, Date startDate, Date endDate) {
        Map<String, EntityField> templateFields = new HashMap<>(8);

        List<DynamicObject> sheetEntry = MultiTemplateBusiness.queryTemplateSheetById(templateId, dimensions, startDate, endDate);

        List<DynamicObject> sheetDynamicObjects = MultiSheetBusiness.querySheetsByIds(sheetEntry.stream().map(sheet -> sheet.getLong("id")).collect(Collectors.toList()));

        List<Sheet> sheets = MultiSheetBusiness.buildSheetEntitiesBySheetDyn(sheetEntry);

        Map<String, DynamicObject> reportItems = MultiReportItemBusiness.getReportItemsBySheetIds(sheets.stream().map(Sheet::getDbId).collect(Collectors.toList()));

        // 模板字段信息处理
        Map<String, EntityField> fieldMap = getFieldMap(reportItems);

        // 组装到整个模版的所有sheet来处理
        for (DynamicObject sheet : sheetDynamicObjects) {
            String jsonString = sheet.getString("content_tag");
            templateFields.putAll(queryTemplateField(fieldMap, jsonString));
        }

        return templateFields;
    }

    /**
     * Builds fields the same way as the single-template overload, but from report items keyed by
     * row-column code, reading the name from each item.
     */
    private static Map<String, EntityField> getFieldMap(Map<String, DynamicObject> reportItems) {
        Map<String,EntityField> fieldMap = new HashMap<>(16);

        Map<String,String> listTab = new HashMap<>(reportItems.size());
        Map<String,String> listNameTab = new HashMap<>(reportItems.size());
        for (Map.Entry<String, DynamicObject> entry : reportItems.entrySet()) {
            String key = entry.getKey();
            DynamicObject item = entry.getValue();
            String row = key.split("#")[0];
            listTab.put(key, row);
            String name = item.getString("name");
            listNameTab.put(key, name == null ? "" : name);
        }

        //  循环模板数据 配置对应字段
        for (Map.Entry<String, String> entity : listTab.entrySet()) {
            EntityField e = new EntityField();
            e.setEntityId(entity.getValue());
            e.setFieldId(entity.getKey());
            e.setFieldName(listNameTab.get(entity.getKey()));
            fieldMap.put(entity.getKey(),e);
        }
        return fieldMap;
    }

}
