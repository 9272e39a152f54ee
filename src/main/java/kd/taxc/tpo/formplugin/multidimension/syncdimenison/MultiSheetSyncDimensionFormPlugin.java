/*
 * Fills this dialog's "entryentity" grid from a JSON array that the opener passes in the custom
 * parameter "sheetDimensionParams", one row per array element. When the OK button is clicked, it
 * sends the sheet numbers of the selected rows back to the parent and closes. afterCreateNewData
 * writes the rows into the model, and click later reads the same entry back by the selected row
 * indexes.
 */
package kd.taxc.tpo.formplugin.multidimension.syncdimenison;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 多维度同步弹窗
 */
public class MultiSheetSyncDimensionFormPlugin extends AbstractBillPlugIn {

    /**
     * Registering "btnok" here is what routes OK button presses to click below; without it the
     * button would trigger no handling in this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //确定按钮
        this.addClickListeners("btnok");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The rows are written only after the new data model exists, so setValue has an entry to
        // write into.
        refreshData();
    }

    private void refreshData() {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 子表分录参数，json 数组
        String sheetDimensionParamJsonArr = (String) customParams.get("sheetDimensionParams");
        // The JSON is read as a plain list of string maps, and each map's keys are the entry field
        // names copied below; a null or empty list writes no rows.
        List<Map<String,String>> sheetDimensionParams = (List<Map<String,String>>)SerializationUtils.fromJsonString(sheetDimensionParamJsonArr, List.class);
        if (CollectionUtils.isNotEmpty(sheetDimensionParams)) {
            int sheetDimensionParamsSize = sheetDimensionParams.size();
            for (int i = 0; i< sheetDimensionParamsSize; i++) {
                Map<String,String> sheetDimensionParam = sheetDimensionParams.get(i);
                // A row is added only when the entry has fewer than i + 1 rows, so existing rows
                // are reused by index. For example, with 2 existing rows and 3 elements, only i =
                // 2 adds a row. Rows beyond the element count are left as they were.
                if (getModel().getEntryEntity("entryentity").size() < i + 1) {
                    getModel().getEntryEntity("entryentity").addNew();
                }
                // Values are copied as-is by key, so a key missing from an element passes null for
                // that field.
                getModel().setValue("sheetnumber",sheetDimensionParam.get("sheetnumber") , i);
                getModel().setValue("sheetname",sheetDimensionParam.get("sheetname"), i);
                getModel().setValue("dimensionbefore",sheetDimensionParam.get("dimensionbefore"), i);
                getModel().setValue("dimensionafter",sheetDimensionParam.get("dimensionafter"), i);
                getModel().setValue("dimensionchanged",sheetDimensionParam.get("dimensionchanged"), i);
                getModel().setValue("referencedtemplate",sheetDimensionParam.get("referencedtemplate"), i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("btnok".equalsIgnoreCase(key)) {
            // 确认
            Set<String> sheetNumbers  = new HashSet<>(10);
            int[] selectRows = ((EntryGrid) this.getControl("entryentity")).getSelectRows();
            // With nothing selected, the dialog shows an error and stays open, and nothing is
            // returned.
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择要执行的数据。", "MultiSheetSyncDimensionFormPlugin_1", "taxc-tpo", new Object[0])));
                return;
            }
            for (int selectRow : selectRows) {
                // 取出行记录
                DynamicObject entryEntity = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(selectRow);
                String sheetNumber = entryEntity.getString("sheetnumber");
                sheetNumbers.add(sheetNumber);
            }
            // The set of sheet numbers is the dialog's only result; it is handed over before close
            // so the parent's close callback can read it.
            this.getView().returnDataToParent(sheetNumbers);
            this.getView().close();

        }
    }


}
