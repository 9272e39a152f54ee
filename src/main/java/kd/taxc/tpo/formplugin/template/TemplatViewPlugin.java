/*
 * Hands the template JSON received as a custom parameter to a custom control in edit mode,
 * together with the page id and a data map whose riskwarningSize is 0.
 */
package kd.taxc.tpo.formplugin.template;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TemplatViewPlugin extends AbstractFormPlugin {

    private static String CUSTOM_CONTROL = "customcontrolap";


    @Override
    public void afterCreateNewData(EventObject e) {
        // The json parameter is passed through unchanged, or as null when the caller did not set
        // it.
        String json = (String) getView().getFormShowParameter().getCustomParam("json");
        Map<String, Object> map = new HashMap<>(4);
        map.put("template", json);
        map.put("operation", "edit");
        map.put("pageid",  this.getView().getPageId());
        Map<String,Object> showDataMap = new HashMap<>(4);
        showDataMap.put("riskwarningSize",0);
        map.put("data",showDataMap);
        CustomControl control = getControl(CUSTOM_CONTROL);
        control.setData(map);
    }


}
