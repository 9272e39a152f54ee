// Stand-in for the base module's TemplateStructureVo: only what the project calls, written from its callers.
// A built template together with the type of each of its cells.
package kd.taxc.bdtaxr.common.vo;

import java.util.Map;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TemplateStructureVo {
    private TemplateVo template;
    private Map<String, EntityField> typeMap;

    public TemplateVo getTemplate() {
        return template;
    }

    public void setTemplate(TemplateVo template) {
        this.template = template;
    }

    public Map<String, EntityField> getTypeMap() {
        return typeMap;
    }

    public void setTypeMap(Map<String, EntityField> typeMap) {
        this.typeMap = typeMap;
    }
}
