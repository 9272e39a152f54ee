/*
 * Opens the item dimension sync form as a modal dialog for the sheet being edited, but only when
 * MultiTemplateBillHelper returns dimension parameters for that sheet.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;

public class MultiSheetBillHelper {

    /**
     * 处理页签加行加列
     * @param plugin
     * @param view
     * @param model
     */
    public static void handleItemDimensionAppendUpdate(IFormPlugin plugin, IFormView view, IDataModel model) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_sync_item_dimension");
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The map starts empty and is handed to the helper together with false; this method does
        // not read it again.
        Map<String, DimensionCollectionVo> itemDimensionMapNeedChange = new HashMap<>(10);
        //构造参数（只针对单个页签调整维度获取参数）
        List<Map<String, String>> itemDimensionParams = MultiTemplateBillHelper.handleItemDimensionAppendUpdateForSingleSheet(
                model.getDataEntity(true),
                itemDimensionMapNeedChange, false);
        // An empty parameter list means there is nothing to sync, so a tip notification is shown
        // and the form is not opened, and no close callback fires.
        if(CollectionUtils.isEmpty(itemDimensionParams)){
            view.showTipNotification(
                    ResManager.loadKDString("当前页签所有报表项已包含所有页签维度。", "MultiTemplateEditPlugin_19",
                            "taxc-tpo", new Object[0]));
            return;
        }
        // The parameters go under dimensionParams, and the plugin receives the close event tagged
        // appendupdateitem.
        formshowParameter.getCustomParams().put("dimensionParams", itemDimensionParams);

        CloseCallBack closeCallBack = new CloseCallBack(plugin, "appendupdateitem");
        formshowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formshowParameter);
    }

}
