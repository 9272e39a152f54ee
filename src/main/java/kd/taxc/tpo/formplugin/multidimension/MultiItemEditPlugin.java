/*
 * Edit form for a multi-dimensional declaration item that keeps bound row and column dimensions in
 * step with the item's dimension members. propertyChanged sets a "dimensionChanged" flag in the
 * page cache when a dimension member gets a non-null value. A successful save reads and removes
 * that flag and, if it was set, offers a confirm whose Yes runs the same MultiItemBillHelper
 * append-update as the appendupdateitem toolbar button. closedCallBack takes the row and column
 * numbers returned under action id appendupdaterowcol, pushes the item's dimensions to them and
 * refreshes sheetentry.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tpo.business.multidideclare.DimensionMemberBusiness;
import kd.taxc.tpo.business.multidideclare.MultiItemBillHelper;

/**
 * @description 多维申报项编辑界面插件
 */
public class MultiItemEditPlugin extends AbstractBillPlugIn {
    /**
     * Used only to record a failed row and column sync in closedCallBack.
     */
    private static Log logger = LogFactory.getLog(MultiItemEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the advcontoolbarap toolbar would not reach
        // itemClick.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("appendupdateitem".equals(key)) {
            MultiItemBillHelper.handleItemDimensionAppendUpdate(this, getView(), getModel());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // 手动同步维度
        if ("appendupdaterowcol".equals(event.getActionId())) {
            // The returned map is expected to hold lists under "row" and "col". A missing key
            // counts as an empty list, and when both lists are empty no sync is done.
            Map<String, List<String>> numberMap = (Map<String, List<String>>) event.getReturnData();
            if (numberMap == null || numberMap.isEmpty()) {
                return;
            }
            List<String> numberRows = numberMap.getOrDefault("row", Collections.emptyList());
            List<String> numberCols = numberMap.getOrDefault("col", Collections.emptyList());
            if (numberRows.isEmpty() && numberCols.isEmpty()) {
                return;
            }
            // 向选中的行维、列维同步维度
            try {
                // The current item's data entity is passed as a one-element array together with
                // the chosen row and column numbers.
                DimensionMemberBusiness.updateRowColDimensionFromItem(
                        new DynamicObject[]{getModel().getDataEntity(true)}, numberRows, numberCols);
            } catch (KDException e) {
                logger.error("行维列维同步维度失败", e);
                return;
            }
            this.getView().updateView("sheetentry");
            this.getView().showSuccessNotification(ResManager.loadKDString("行维列维同步维度成功。", "MultiTemplateEditPlugin_23", "taxc-tpo", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        // 保存成功后，维度有变化时提示同步
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Boolean.valueOf(null) is false, so a missing flag means no prompt. The flag is
            // removed right after reading, so each change prompts at most once, while a failed
            // save leaves it for the next save.
            Boolean dimensionchanged = Boolean.valueOf(this.getView().getPageCache().get("dimensionChanged"));
            this.getView().getPageCache().remove("dimensionChanged");
            if (Boolean.TRUE.equals(dimensionchanged)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dimensionchanged", this);
                Map<Integer, String> btnNameMaps = new HashMap<>(8);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "MultiTemplateEditPlugin_7", "taxc-tpo", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("追加更新", "MultiTemplateEditPlugin_26", "taxc-tpo", new Object[0]));

                this.getView().showConfirm(ResManager.loadKDString("当前维度及维度成员变更，是否向绑定的行维&列维批量同步？", "MultiItemEditPlugin_0", "taxc-tpo", new Object[0]), "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only Yes starts the append-update. Cancel keeps the saved item without syncing.
        if ("dimensionchanged".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            MultiItemBillHelper.handleItemDimensionAppendUpdate(this, getView(), getModel());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // The old value is read and discarded, and only the new value decides the flag.
        e.getChangeSet()[0].getOldValue();
        Object newProject = e.getChangeSet()[0].getNewValue();
        // 记录维度成员是否变化
        if ("dimensionmember".equals(propName) && newProject != null) {
            this.getView().getPageCache().put("dimensionChanged", String.valueOf(true));
        }
    }
}
