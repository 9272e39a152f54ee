// Stand-in for the base module's formula constant dialog (bdtaxr_formula_constant): on OK it returns
// the constant the user typed, as a String, to the opener and closes.
package kd.taxc.bdtaxr.formplugin.formula;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormulaConstantPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            this.getView().returnDataToParent(this.getModel().getValue("constant"));
            this.getView().close();
        }
    }
}
