// Stand-in for the base module's YbnsrService: only what the project calls, written from its callers.
// Taxpayer information and declaration heads, read from the host store:
// - org info: every non-entry field but id of the org's taxpayer record (tctb_tax_main by orgid),
//   keyed "<mainTable>#<field>" (the taxation-system and extension arguments do not narrow it);
// - createMutiCnDeclareMain: the org info and over it the head's own values keyed
//   "<mainTable>#<field>" (main table of the model; TSCOO1's when the model has none); a new head
//   (create = true) is described from the arguments and nothing is written;
// - queryMultiDeclareMain: the head of an org, template type (number) and exact period, or null.
// Values are text as TemplateUtils.dataFormatPreSave gives it; null values are left out.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class YbnsrService {

    private static final String TAX_MAIN = "tctb_tax_main";

    private YbnsrService() {
    }

    public static Map<String, String> getOrgInfoById(long orgId, long taxSystem, String mainTable, Map<String, ?> extendParams) {
        Map<String, String> result = new HashMap<>(16);
        String fields = MetadataUtil.getAllFieldStringNoCollection(TAX_MAIN);
        if (StringUtil.isBlank(fields)) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(TAX_MAIN, fields, new QFilter[]{new QFilter("orgid", QCP.equals, orgId)}, "id");
        if (rows.isEmpty()) {
            return result;
        }
        putFields(result, mainTable, rows.get(0), fields);
        // The record's own id is not the declaration's.
        result.remove(mainTable + "#id");
        return result;
    }

    public static Map<String, String> createMutiCnDeclareMain(Long modelId, String id, String billNo, String templateTypeNumber, String orgId,
                                                             String skssqq, String skssqz, boolean create, Map<String, ?> extendParams,
                                                             Long templateId, String templateType, Object taxationsys) {
        Map<String, String> result = new HashMap<>(32);
        DeclareTable table = MultiTableEnum.getDeclareTable(modelId);
        String mainTable = table != null ? table.getMainTable() : MultiTableEnum.TSCOO1.getDeclareMainTable();
        Long org = toLong(orgId);
        if (org != null) {
            result.putAll(getOrgInfoById(org, 1L, mainTable, extendParams));
        }
        DynamicObject head = null;
        Long headId = toLong(id);
        String fields = MetadataUtil.getAllFieldStringNoCollection(mainTable);
        if (!create && headId != null && StringUtil.isNotBlank(fields)) {
            head = QueryServiceHelper.queryOne(mainTable, fields, new QFilter[]{new QFilter("id", QCP.equals, headId)});
            if (head != null) {
                putFields(result, mainTable, head, fields);
            }
        }
        if (head == null) {
            put(result, mainTable + "#id", id);
            put(result, mainTable + "#billno", billNo);
            put(result, mainTable + "#templatetype", templateType != null ? templateType : templateTypeNumber);
            put(result, mainTable + "#org", orgId);
            put(result, mainTable + "#skssqq", skssqq);
            put(result, mainTable + "#skssqz", skssqz);
            put(result, mainTable + "#templateid", templateId);
            put(result, mainTable + "#taxationsys", taxationsys);
        }
        return result;
    }

    public static DynamicObject queryMultiDeclareMain(String mainTable, long orgId, String templateTypeNumber, String skssqq, String skssqz,
                                                      Map<String, ?> extendParams) {
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and(new QFilter("templatetype.number", QCP.equals, templateTypeNumber));
        filter.and(new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(skssqq)));
        filter.and(new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(skssqz)));
        DynamicObjectCollection rows = QueryServiceHelper.query(mainTable, "id", new QFilter[]{filter}, "id");
        if (rows.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(rows.get(0).get("id"), mainTable);
    }

    private static Long toLong(String text) {
        if (StringUtil.isBlank(text)) {
            return null;
        }
        try {
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void putFields(Map<String, String> result, String mainTable, DynamicObject row, String fields) {
        for (String field : fields.split(",")) {
            String name = field.trim();
            if (!name.isEmpty()) {
                put(result, mainTable + "#" + name, row.get(name));
            }
        }
    }

    private static void put(Map<String, String> result, String key, Object value) {
        if (value != null) {
            result.put(key, TemplateUtils.dataFormatPreSave(value, null));
        }
    }
}
