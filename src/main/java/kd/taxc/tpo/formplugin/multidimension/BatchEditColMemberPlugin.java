/*
 * Dialog plugin that lets the user set a column's data type, format and minimum and maximum
 * length. On OK it packs these four values into a map, returns the map to the parent view and
 * closes. Cancel closes without returning anything.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BatchEditColMemberPlugin extends AbstractFormPlugin {
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        // Both buttons route to click, which tells them apart by control key.
        this.addClickListeners(new String[]{KEY_BTNCANCEL, KEY_BTNOK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().getFormShowParameter().getCustomParams();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The key match ignores case, so for example a key of BTNOK is treated the same as btnok.
        if (KEY_BTNOK.equalsIgnoreCase(key)) {
            returnDataToParent();
        }
        if (KEY_BTNCANCEL.equalsIgnoreCase(key)) {
            this.getView().close();
        }
    }

    private void returnDataToParent() {
        // 回传数据
        Map<String, Object> ret = getConfig();
        // Data is handed back before close, so the parent can read it when the dialog closes.
        this.getView().returnDataToParent(ret);
        this.getView().close();
    }

    private Map<String, Object> getConfig() {
        String datatype = (String) this.getModel().getValue("datatype");
        String format = (String) this.getModel().getValue("format");
        int minlength = (int) this.getModel().getValue("minlength");
        int maxlength = (int) this.getModel().getValue("maxlength");

        // The map keys repeat the model field names, so the parent reads the values under
        // datatype, format, minlength and maxlength.
        Map<String, Object> data = new HashMap<>();
        data.put("datatype", datatype);
        data.put("format", format);
        data.put("minlength", minlength);
        data.put("maxlength", maxlength);

        return data;
    }
}
