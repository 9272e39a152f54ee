/*
 * Form plugin that edits a grid of rows ("entryentity"), each holding a filter condition as a
 * description ("filterwhere") and JSON ("wherejson"). When new data is created, it copies the
 * parent tree's focused node text and the parent's "taxtype" parameter into the model. Clicking a
 * row's "setting" link opens a modal setting form with that row's JSON. When that form closes
 * under action "filtername", its result is written back to the grid's current row. Before the save
 * toolbar item runs, the grid's rows go through EndDateUpdateUtil for the "enddate" field.
 */
package kd.taxc.tpo.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tpo.common.utils.EndDateUpdateUtil;

/**
 * 
 * @description:增值税附加个性化维护
 */
public class AssistPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void initialize() {
        // The grid's hyperlink clicks reach hyperLinkClick only because this plugin registers
        // itself here.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering the "tbmain" toolbar is what makes beforeItemClick fire for its items.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the save item triggers this, so end dates are processed before the save itself
        // runs.
        if ("bar_save".equals(itemKey)) {
            //保存前处理结束日期空值情况
            DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
            EndDateUpdateUtil.doUpdateEndDate(dynamicObjectCollection, "enddate");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView parentView = this.getView().getParentView();
        // Without a parent view, neither classtype nor taxtype is set and both keep their
        // defaults.
        if (null == parentView) {
            return;
        }
        TreeView treeView = parentView.getControl("treeview");
        if (null != treeView) {
            // The classtype field takes the display text of the node focused in the parent's
            // "treeview".
            Object text = treeView.getTreeState().getFocusNode().get("text");
            getModel().setValue("classtype", text);
        }
        // If the parent passed no "taxtype" parameter, the lookup yields null and taxtype is set
        // to null.
        Object taxtype = parentView.getFormShowParameter().getCustomParams().get("taxtype");
        getModel().setValue("taxtype", taxtype);
    }

    /**
     * 过滤条件设置之后确定的回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // "filtername" is the action id that hyperLinkClick passes to openSettingPage, so only
        // setting-page closes are handled here.
        if ("filtername".equals(evt.getActionId())) {
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            // Null return data leaves the row unchanged.
            if (filterData != null) {
                // The values go to the row that is current when the callback runs, not to the row
                // index recorded at click time.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                getModel().setValue("filterwhere", filterData.get("filterdescription"), currentRowIndex);
                getModel().setValue("wherejson", filterData.get("filtervalue"), currentRowIndex);
            }
        }
    }

    /**
     * 数据过滤条件设置
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        if (event.getFieldName().equals("setting")) {
            // A group numbered "qygmhf" selects "tcvat_tax_refund_manage_a" as the filter entity,
            // and any other group, or no group, selects "tctb_tax_main".
            DynamicObject value = (DynamicObject) this.getModel().getValue("group");
            this.openSettingPage(event,
                    value != null && "qygmhf".equals(value.getString("number")) ? "tcvat_tax_refund_manage_a" : "tctb_tax_main",
                    "entryentity", "wherejson", "filtername");
        }
    }

    protected void openSettingPage(HyperLinkClickEvent evt, String filterpage, String entityfield, String conditionjsonfield, String actionId) {
        // The clicked row decides whose stored condition is sent to the setting page.
        int rowIndex = evt.getRowIndex();
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entityfield, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_tcvat_assist_setting");
        // The callback carries this plugin and the action id, so closing the setting page leads
        // back to closedCallBack with that id.
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        // entityNumber tells the setting page which entity the filter is built against.
        formshowParameter.setCustomParam("entityNumber", filterpage);
        // The row's stored condition JSON goes under filterJson, the key the setting page reads.
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjsonfield)); // 过滤条件的json字符串
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }
}
