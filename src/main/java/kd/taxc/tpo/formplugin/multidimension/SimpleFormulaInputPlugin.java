/*
 * Dialog plugin for entering a simple formula. The parent's "formula" custom parameter pre-fills
 * the field, OK returns the edited value to the parent under the key "formula" and closes, and
 * cancel closes without returning data.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

//简单公式插件
public class SimpleFormulaInputPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formula = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        // A blank or missing parameter leaves the field at its default value.
        if(StringUtil.isNotBlank(formula)){
            this.getModel().setValue("formula", formula);
        }
    }
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {

            Map<String, Object> returnData = new HashMap<>();
            // The field value is returned unchanged, so it may be empty.
            returnData.put("formula", this.getModel().getValue("formula"));
            this.getView().setReturnData(returnData);
            // Delivers the map to the parent page before close, so the parent's close callback can
            // read it.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if ("btncancel".equals(key)) {
            this.getView().close();
        }
    }
}
