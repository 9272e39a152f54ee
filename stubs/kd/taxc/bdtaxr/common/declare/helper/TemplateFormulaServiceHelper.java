// Stand-in for the base module's TemplateFormulaServiceHelper: only what the project calls, written from its callers.
// The second-version tables a second-version template (bdtaxr_template_main) covers: those of its
// template type, as TemplateUtils.queryEntityByTypeId reads them from the host store.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;

public class TemplateFormulaServiceHelper {

    private TemplateFormulaServiceHelper() {
    }

    /** Table number → table name; empty when the template is not in the store. */
    public static Map<String, String> getMetaDataListByTmpId(Long templateId) {
        if (templateId == null) {
            return new LinkedHashMap<>();
        }
        DynamicObject template = QueryServiceHelper.queryOne("bdtaxr_template_main", "id,type.id",
                new QFilter[]{new QFilter("id", QCP.equals, templateId)});
        if (template == null) {
            return new LinkedHashMap<>();
        }
        return TemplateUtils.queryEntityByTypeId(template.getString("type.id"));
    }
}
