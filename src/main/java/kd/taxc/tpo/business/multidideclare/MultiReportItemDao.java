/*
 * Loads report column members and report items from the tpo_col_member, tpo_template,
 * tpo_report_item and tpo_template_rule_style entities. The field-type lookups turn each column
 * member with a non-blank number into an EntityField keyed by that number. The item lookups first
 * gather report item ids from the entry rows of one or more templates and then load those items.
 * Each method queries directly through BusinessDataServiceHelper or QueryServiceHelper and keeps
 * no state between calls.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.multidimension.MultiDiConstant;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class MultiReportItemDao {


    public static DynamicObject[] getColNumberByModelId(Long modelId) {
        Map<String, EntityField> result = null;
        QFilter qFilter = new QFilter("model", "=", modelId);
        // The loaded column members of the model are returned as they are, with no conversion and
        // no empty-result handling.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tpo_col_member", MultiDiConstant.TPO_ROW_MEMBER_QUERY_FIELDS, qFilter.toArray());
        return dynamicObjects;
    }


    /**
     * 根据modelId 查询数据类型
     * @param modelId
     * @return
     */
    public static Map<String, EntityField> getEntityFieldsByModelId(Long modelId) {
        Map<String, EntityField> result = null;
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObject[] fieldTypes = BusinessDataServiceHelper.load("tpo_col_member","number, datatype, defaultvalue,format, minlength, maxlength", qFilter.toArray());
        // Rows with a blank number are skipped, and for duplicate numbers the later row overwrites
        // the earlier one; data type, default value, format and max length are copied into each
        // EntityField.
        if (fieldTypes != null && fieldTypes.length != 0) {
            Map<String, EntityField> colEntityFields = new HashMap<>(fieldTypes.length);
            for (DynamicObject fieldType : fieldTypes) {
                if (StringUtil.isBlank(fieldType.getString("number"))) {
                    continue;
                }
                EntityField entityField = new EntityField();
                entityField.setFieldType(fieldType.getString("datatype"));
                entityField.setDefaultValue(fieldType.getString("defaultvalue"));
                entityField.setFormatStr(fieldType.getString("format"));
                entityField.setMaxLength(fieldType.getInt("maxlength"));
                colEntityFields.put(fieldType.getString("number"), entityField);
            }
            return colEntityFields;
        }

        // No matching member gives a new, modifiable empty map rather than null.
        return new HashMap<>(1);
    }


    /**
     * 根据报表modelId 查询报表项若干个数据
     * @param modelId
     * @param numbers 报表项number
     * @return
     */
    public static Map<String, EntityField> getEntityFieldsByNumbers(Long modelId, List<String> numbers) {
        Map<String, EntityField> result = null;
        QFilter qFilter = new QFilter("model", "=", modelId);
        // A null or empty numbers list adds no number condition, so every column member of the
        // model is returned; otherwise the query is narrowed to the listed numbers.
        if(EmptyCheckUtils.isNotEmpty(numbers)){
            qFilter.and(new QFilter("number", "in", numbers));
        }
        DynamicObject[] fieldTypes = BusinessDataServiceHelper.load("tpo_col_member","number, datatype, defaultvalue,format, minlength, maxlength", qFilter.toArray());
        // The conversion matches getEntityFieldsByModelId: blank numbers are skipped, later
        // duplicates overwrite, and an empty result gives a new empty map.
        if (fieldTypes != null && fieldTypes.length != 0) {
            Map<String, EntityField> colEntityFields = new HashMap<>(fieldTypes.length);
            for (DynamicObject fieldType : fieldTypes) {
                if (StringUtil.isBlank(fieldType.getString("number"))) {
                    continue;
                }
                EntityField entityField = new EntityField();
                entityField.setFieldType(fieldType.getString("datatype"));
                entityField.setDefaultValue(fieldType.getString("defaultvalue"));
                entityField.setFormatStr(fieldType.getString("format"));
                entityField.setMaxLength(fieldType.getInt("maxlength"));
                colEntityFields.put(fieldType.getString("number"), entityField);
            }
            return colEntityFields;
        }

        return new HashMap<>(1);
    }

    public static Map<String, DynamicObject> getReportItemsByTemplate(String templateId) {
        // The template id arrives as a string and is parsed with Long.valueOf, so a non-numeric id
        // throws NumberFormatException before anything is loaded.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(templateId), "tpo_template");
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");

        // Report item ids from the template's entry rows go into a set, so an item used in several
        // rows is loaded once.
        Set<Object> reportItemIds = entryentity.stream().map(row -> row.get("reportitem.id")).collect(Collectors.toSet());
        DynamicObject[] cells = BusinessDataServiceHelper.load("tpo_report_item", "id,number,name,status,creator,modifier,enable,createtime,modifytime,model,row,col,longname", new QFilter("id", "in", reportItemIds).toArray());
        // Items are keyed by number; if two items share a number, the first in the loaded array
        // wins.
        Map<String, DynamicObject> result = Stream.of(cells)
                .collect(Collectors.toMap(cell -> cell.getString("number"), cell -> cell, ((first, second) -> first)));
        return result;
    }


    public static DynamicObject[] getReportItemsBySheetIds(List<Long> sheetIds) {

        // The sheet ids are matched against tpo_template ids, and the query flattens the entry
        // rows so that each row yields one reportitemid value.
        QFilter qFilter = new QFilter("id", "in", sheetIds);
        DynamicObjectCollection collection = QueryServiceHelper.query("tpo_template", "entryentity.reportitem.id as reportitemid",  new QFilter[]{qFilter});
        Set<Object> reportItems = collection.stream().map(row -> row.get("reportitemid")).collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", "in", reportItems);
        // Every field of tpo_report_item is selected, unlike the fixed field list used by
        // getReportItemsByTemplate.
        String selectProperties = MetadataUtil.getAllFieldToQuery("tpo_report_item");
        DynamicObject[] reportItemObjs = BusinessDataServiceHelper.load("tpo_report_item", selectProperties, new QFilter[]{idFilter});
        return reportItemObjs;
    }


    /**
     * 返回所有设计了自定义格式的格式公式
     * @return
     */
    public static Map<String, String> getAllCustomDataFormatRule() {
        // The filter has no template or model condition, so matching style rules from every
        // template are loaded before MultiDiBusinessRuleHelper turns them into the returned map.
        QFilter qFilter1 = new QFilter("formula.celltype", "=","9");
        DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_style", "id,template,reportitem,formula,model", new QFilter[]{qFilter1});
        return MultiDiBusinessRuleHelper.getDataFormatRuleMap(formulas);
    }


}
