// Stand-in for the base module's TemplateTypeBusiness: only what the project calls, written from its callers.
// Reads two checkbox flags of the template type (tpo_template_type, found by number) from the host store:
// `bigdata` (its declarations keep their cells in one large-text row) and `newtemplate` (declared through
// multi-dimension templates). An unknown or blank type has neither flag.
package kd.taxc.bdtaxr.business.tpo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TemplateTypeBusiness {

    private static final String ENTITY = "tpo_template_type";

    private TemplateTypeBusiness() {
    }

    public static boolean isBigDataTemplate(String templateTypeNumber) {
        return flag(templateTypeNumber, "bigdata");
    }

    public static boolean isNewTemplate(String templateTypeNumber) {
        return flag(templateTypeNumber, "newtemplate");
    }

    private static boolean flag(String templateTypeNumber, String field) {
        if (StringUtil.isBlank(templateTypeNumber)) {
            return false;
        }
        DynamicObject type = QueryServiceHelper.queryOne(ENTITY, "id," + field, new QFilter[]{new QFilter("number", QCP.equals, templateTypeNumber)});
        return type != null && type.getBoolean(field);
    }
}
