// Stand-in for the base module's TemplateUtils: only what the project calls, written from its callers.
// Smallest honest behaviour:
// - getTemplateObjectByConfig: the template of a type valid for the period, read from the host store
//   (see the method); when an org is given, a template whose applicability condition (conditionjson,
//   tpo_template only) the org's taxpayer record meets wins over the general one;
// - dataFormatPreSave: a stored value as text (references by their id, dates yyyy-MM-dd, numbers plain);
// - metadata lists come from the host entity metadata (MetadataUtil); the tables of a template type
//   are the rows of its entry tableentry {tablenumber, tablename} on tpo_template_type;
// - getFieldName gives a field name as display text (trimmed, line breaks as spaces);
// - getBaseFieldLast lists the bookkeeping fields of a second-version table: id, sbbid, ewblxh, ewblname.
package kd.taxc.bdtaxr.common.refactor.template;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TemplateUtils {

    private static final List<String> BASE_FIELDS = Collections.unmodifiableList(Arrays.asList("id", "sbbid", "ewblxh", "ewblname"));

    private TemplateUtils() {
    }

    /**
     * The template in templateEntity matching the extra filter and, when given, of this type (type.number
     * or type.id), valid over [startDate, endDate] (startdate <= startDate, enddate null or >= endDate),
     * status "C" and enabled; among several the latest start wins. Null when none.
     */
    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgId, Date startDate, Date endDate,
                                                          String templateEntity, QFilter filter) {
        List<QFilter> filters = new ArrayList<>(6);
        if (filter != null) {
            filters.add(filter);
        }
        if (StringUtil.isNotBlank(templateType)) {
            filters.add(new QFilter("type.number", QCP.equals, templateType).or(new QFilter("type.id", QCP.equals, templateType)));
        }
        if (startDate != null) {
            filters.add(new QFilter("startdate", QCP.less_equals, startDate));
        }
        if (endDate != null) {
            filters.add(new QFilter("enddate", QCP.large_equals, endDate).or(new QFilter("enddate", "is null", null)));
        }
        if (startDate != null || endDate != null || StringUtil.isNotBlank(templateType)) {
            filters.add(new QFilter("status", QCP.equals, "C"));
            filters.add(new QFilter("enable", QCP.equals, "1"));
        }
        Long org = toLong(orgId);
        boolean conditional = "tpo_template".equals(templateEntity) && org != null;
        String fields = conditional ? "id,startdate,conditionjson" : "id,startdate";
        DynamicObjectCollection rows = QueryServiceHelper.query(templateEntity, fields, filters.toArray(new QFilter[0]), "startdate desc");
        Object chosen = null;
        for (DynamicObject row : rows) {
            if (conditional && StringUtil.isNotBlank(row.getString("conditionjson"))) {
                Object met = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndWhereJson(org, row.getString("conditionjson")).getData();
                if (Boolean.TRUE.equals(met)) {
                    chosen = row.get("id");
                    break;
                }
            } else if (chosen == null) {
                chosen = row.get("id");
            }
        }
        return chosen == null ? null : BusinessDataServiceHelper.loadSingle(chosen, templateEntity);
    }

    private static Long toLong(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A stored value as text before saving: null as "", references by id, dates yyyy-MM-dd, numbers plain. */
    public static String dataFormatPreSave(Object value, EntityField field) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? "" : String.valueOf(pk);
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    /** The fields of an entity keyed "<entity><separator><fieldId>", minus the excluded field ids. */
    public static Map<String, EntityField> getMultiEntityFieldMap(String entityNumber, String separator, Set<String> excludedFields) {
        Map<String, EntityField> result = new LinkedHashMap<>(32);
        EntityInfo info = MetadataUtil.getEntityById(entityNumber);
        if (info == null || info.getFieldList() == null) {
            return result;
        }
        for (EntityField field : info.getFieldList()) {
            if (excludedFields == null || !excludedFields.contains(field.getFieldId())) {
                result.put(entityNumber + separator + field.getFieldId(), field);
            }
        }
        return result;
    }

    /**
     * The cells of second-version tables a template may show, key → field name: "<table>_<field>" for
     * every field but the bookkeeping ones, and "<table>_<row>_<field>" for every row (ewblxh option)
     * of a table that has rows.
     */
    public static Map<String, String> getAllFieldToShow(Map<String, String> tables) {
        Map<String, String> result = new LinkedHashMap<>(64);
        if (tables == null) {
            return result;
        }
        for (String table : tables.keySet()) {
            EntityInfo info = MetadataUtil.getEntityById(table);
            if (info == null || info.getFieldList() == null) {
                continue;
            }
            List<ValueMapItem> rows = new ArrayList<>();
            List<EntityField> fields = new ArrayList<>();
            for (EntityField field : info.getFieldList()) {
                if ("ewblxh".equals(field.getFieldId()) && field.getComboItems() != null) {
                    rows.addAll(field.getComboItems());
                } else if (!BASE_FIELDS.contains(field.getFieldId())) {
                    fields.add(field);
                }
            }
            for (EntityField field : fields) {
                result.put(table + "_" + field.getFieldId(), getFieldName(field.getFieldName()));
                for (ValueMapItem row : rows) {
                    String rowName = row.getName() == null ? row.getValue() : row.getName().getLocaleValue();
                    result.put(table + "_" + row.getValue() + "_" + field.getFieldId(), getFieldName(rowName) + " " + getFieldName(field.getFieldName()));
                }
            }
        }
        return result;
    }

    /** The second-version tables of a template type, table number → name, in entry order. */
    public static Map<String, String> queryEntityByTypeId(String typeId) {
        Map<String, String> result = new LinkedHashMap<>(16);
        if (StringUtil.isBlank(typeId)) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("tpo_template_type", "id,tableentry.tablenumber,tableentry.tablename",
                new QFilter[]{new QFilter("id", QCP.equals, typeId)});
        for (DynamicObject row : rows) {
            String table = row.getString("tableentry.tablenumber");
            if (StringUtil.isNotBlank(table)) {
                result.put(table, row.getString("tableentry.tablename"));
            }
        }
        return result;
    }

    /** A field name as display text: trimmed, line breaks and tabs as spaces; null as "". */
    public static String getFieldName(String name) {
        if (name == null) {
            return "";
        }
        return name.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
    }

    /** The bookkeeping fields of a second-version table that are not offered as cells. */
    public static List<String> getBaseFieldLast() {
        return BASE_FIELDS;
    }
}
