/*
 * Opens the row and column dimension sync form as a modal dialog for the report item being edited,
 * passing its id and routing the close event back to the edit plugin.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.taxc.tpo.formplugin.multidimension.MultiItemEditPlugin;

public class MultiItemBillHelper {

    /**
     * 处理报表项加行加列
     * @param plugin
     * @param view
     * @param model
     */
    public static void handleItemDimensionAppendUpdate(MultiItemEditPlugin plugin, IFormView view, IDataModel model) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_sync_rowcol_dimension");
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The id is wrapped in a one-element list under itemIds, and the plugin receives the close
        // event tagged appendupdaterowcol.
        List<Long> itemIds = Collections.singletonList(model.getDataEntity(true).getLong("id"));
        formshowParameter.getCustomParams().put("itemIds", itemIds);

        CloseCallBack closeCallBack = new CloseCallBack(plugin, "appendupdaterowcol");
        formshowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formshowParameter);
    }

}
