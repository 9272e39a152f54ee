// Stand-in for the base module's PageShowCommon: only what the project calls, written from its callers.
// Opens a form from a plugin with a close callback to that plugin whose action id is the form id.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

public final class PageShowCommon {
    private PageShowCommon() {
    }

    /** Opens formId in view as showType with params as custom parameters; closing it calls plugin back. */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> params, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }
}
