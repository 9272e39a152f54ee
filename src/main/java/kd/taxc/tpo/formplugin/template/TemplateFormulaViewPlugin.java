/*
 * Loads a template's spreadsheet with each ${field} placeholder replaced by that field's formula,
 * taking the template JSON, id and type from the parent view. initialize registers a
 * SpreadDataModel as the view's ISpreadAction service, and afterCreateNewData fetches it back to
 * set the resulting JSON. A template with a null or zero id loads nothing.
 */
package kd.taxc.tpo.formplugin.template;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.SpreadDataModel;

public class TemplateFormulaViewPlugin extends AbstractFormPlugin {

    private static final String SPREAD_NAME = "spreadap";

    private static final String TEMPLATE_ENTITY_NAME = "tpo_template_old";

    @Override
    public void initialize() {
        super.initialize();
        // Must run before afterCreateNewData, which retrieves and casts this service.
        this.getView().addService(ISpreadAction.class, new SpreadDataModel(this, SPREAD_NAME,TEMPLATE_ENTITY_NAME));
    }

    public void doubleClickLockedCell(Integer row,Integer cloumn){

    }

    public void showFormulaPanel(Integer row,Integer cloumn){

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String json = (String) this.getView().getParentView().getModel().getValue("content_tag");
        Long templateId = (Long) this.getView().getParentView().getModel().getValue("id");

        if (templateId == null || templateId.intValue() == 0) {
            return;
        }
        DynamicObject typeObject = (DynamicObject) this.getView().getParentView().getModel().getValue("type");
        String type = typeObject.getString("id");
        Map<String, String> formulaMap = FormulaService.queryFormulaTemplate(String.valueOf(templateId));
        Map<String, String> listTab = TemplateUtils.queryEntityByTypeId(type);
        // The placeholder names come from the fields shown for the type's tables, so placeholders
        // for other names remain in the JSON unchanged.
        Map<String, String> colsMap2 = TemplateUtils.getAllFieldToShow(listTab);
        Set<Map.Entry<String, String>> entry2 = colsMap2.entrySet();
        Iterator<Map.Entry<String, String>> it2 = entry2.iterator();
        while (it2.hasNext()) {
            Map.Entry<String, String> ent = it2.next();
            // A field without a formula becomes an empty string. Line breaks and tabs turn into
            // spaces so the formula fits on one line, e.g. "x\n+y" becomes "x +y".
            String formula = formulaMap.getOrDefault(ent.getKey(), "").replaceAll("\\n", " ")
                    .replaceAll("\\r", " ")
                    .replaceAll("\\t", " ");
            // String.replace swaps every literal occurrence of the placeholder, not just the
            // first.
            json = json.replace("${" + ent.getKey() + "}", formula);
        }
        getSpreadDataModel().setSpreadJson(json);

    }


    private SpreadDataModel getSpreadDataModel(){
        // The cast holds because initialize registered a SpreadDataModel for this interface.
        return (SpreadDataModel) getView().getService(ISpreadAction.class);
    }

}
