/*
 * Shows a list of dimension entries passed in by the opening page and returns the numbers of the
 * rows the user picks. afterCreateNewData fills the entry grid from the "dimensionParams" custom
 * parameter, one row per JSON object. Clicking btnok collects the selected rows' numbers, sends
 * them back through returnDataToParent and closes the form.
 */
package kd.taxc.tpo.formplugin.multidimension.syncdimenison;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

import org.apache.commons.collections.CollectionUtils;

public class MultiItemSyncDimensionFormPlugin extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok has to be registered here for click to receive its events.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshData();
    }

    private void refreshData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Without the parameter, the grid keeps whatever rows the new data already has.
        if (!customParams.containsKey("dimensionParams")) {
            return;
        }
        JSONArray jsonParams = (JSONArray) customParams.get("dimensionParams");
        List<Map<String, String>> dimensionParams = MultiItemSyncDimensionFormPlugin.convertJSONArrayToListMap(jsonParams);
        if (CollectionUtils.isNotEmpty(dimensionParams)) {
            int dimensionParamsSize = dimensionParams.size();
            for (int i = 0; i < dimensionParamsSize; i++) {
                Map<String, String> dimensionParam = dimensionParams.get(i);
                // Rows are added only when the grid is too short. With two existing rows and three
                // parameters, rows 0 and 1 are overwritten and one row is appended for index 2.
                if (this.getModel().getEntryEntity("entryentity").size() < i + 1) {
                    this.getModel().getEntryEntity("entryentity").addNew();
                }
                // Each map value is written by field key into row i, and a key absent from the map
                // writes null into that field.
                this.getModel().setValue("number", dimensionParam.get("number"), i);
                this.getModel().setValue("name", dimensionParam.get("name"), i);
                this.getModel().setValue("dimensionbefore", dimensionParam.get("dimensionbefore"), i);
                this.getModel().setValue("dimensionafter", dimensionParam.get("dimensionafter"), i);
                this.getModel().setValue("dimensionchanged", dimensionParam.get("dimensionchanged"), i);
                this.getModel().setValue("referenced", dimensionParam.get("referenced"), i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            //选择行对应的编码
            Set<String> numbers = new HashSet<>(10);
            //获取选择行
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            // Selected indexes are grid row positions, so they index straight into the model's
            // entryentity collection.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择要执行的数据。", "MultiSheetSyncDimensionFormPlugin_1", "taxc-tpo")));
                return;
            }
            //获取选择行对应的数据
            for (int selectRow : selectRows) {
                DynamicObject entryEntity = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(selectRow);
                String number = entryEntity.getString("number");
                numbers.add(number);
            }
            //将选择的编码返回给父页面
            this.getView().returnDataToParent(numbers);
            //关闭当前页面
            this.getView().close();
        }
    }

    /**
     * 将JSONArray转换为List<Map<String, String>>
     */
    public static List<Map<String, String>> convertJSONArrayToListMap(JSONArray jsonArray) {
        // Every value is read with getString, so numbers or nested objects in the JSON arrive as
        // their string form, while keys are copied as they are.
        List<Map<String, String>> list = new ArrayList<>(10);

        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Map<String, String> map = new HashMap<>(10);

            for (String key : jsonObject.keySet()) {
                map.put(key, jsonObject.getString(key));
            }

            list.add(map);
        }

        return list;
    }
}
