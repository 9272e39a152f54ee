/*
 * Preview form plugin that shows a spreadsheet built from JSON handed in by the opener. Initialize
 * registers a MulDiSpreadDataModel as the view's spread action service. After new data is created,
 * the plugin reads spreadJson from the custom parameters, marks the requested sheet as active and
 * selected, and passes the result to that model. Initialize must run first, because
 * getSpreadDataModel fetches the model back from the view's services.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;

public class BatchMemberPreviewPlugin extends AbstractFormPlugin {
    private static final String SPREAD_NAME = "spreadap";

    @Override
    public void initialize() {
        MulDiSpreadDataModel spreadDataModel = new MulDiSpreadDataModel(this, SPREAD_NAME, "tpo_batch_member_preview");
        // The spread model shares this page's cache.
        spreadDataModel.setPageCache(this.getPageCache());
        // Registering under ISpreadAction lets getSpreadDataModel retrieve this same instance
        // later.
        this.getView().addService(ISpreadAction.class, spreadDataModel);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        String spreadJson = (String) customParams.get("spreadJson");
        spreadJson = setSelectedSheet(customParams, spreadJson);
        getSpreadDataModel().setSpreadJson(spreadJson);
    }

    private String setSelectedSheet(Map<String, Object> customParams, String spreadJson) {
        Integer currentSheetIndex = (Integer) customParams.get("currentSheetIndex");
        String curentSheetName = (String) customParams.get("currentSheetName");
        // With no current sheet name the JSON is returned unchanged, even if currentSheetIndex was
        // passed.
        if (StringUtils.isNotEmpty(curentSheetName)) {
            JSONObject json = JSONObject.parseObject(spreadJson);
            json.put("activeSheetIndex", currentSheetIndex);
            JSONObject sheets = (JSONObject) json.get("sheets");
            String sheetName = null;
            JSONObject sheet = null;
            // Entries under sheets are keyed by sheet name, and every sheet's isSelected flag is
            // overwritten. For example, sheets A and B with current name B give A false and B
            // true, and a name matching no sheet leaves all of them false.
            for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                sheetName = entry.getKey();
                sheet = (JSONObject) entry.getValue();
                if (curentSheetName.equals(sheetName)) {
                    sheet.put("isSelected", true);
                } else {
                    sheet.put("isSelected", false);
                }
            }
            // The edited object is serialized back to a string because the spread model takes its
            // JSON as text.
            spreadJson = JSON.toJSONString(json);
        }
        return spreadJson;
    }

    private MulDiSpreadDataModel getSpreadDataModel() {
        return (MulDiSpreadDataModel) this.getView().getService(ISpreadAction.class);
    }
}
