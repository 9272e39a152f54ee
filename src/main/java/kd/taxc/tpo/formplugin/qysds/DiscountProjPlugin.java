/*
 * Drives an edit form with a "subtable" entry whose rows each hold a filter and its description. A
 * hyperlink in the "setting" column opens a modal settings form pre-filled with the focused row's
 * filter, and closedCallBack writes the returned description and filter value back into the
 * current row. beforeClosed stops a close when the data has changed and asks the user through a
 * three-button confirm; confirmCallBack then either discards and closes, or saves and closes. The
 * "parentid" picker is given the current request's org id as a parameter.
 */
package kd.taxc.tpo.formplugin.qysds;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DiscountProjPlugin extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {
    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl("subtable");
        entryGrid.addHyperClickListener(this);

        BasedataEdit parentid = (BasedataEdit) this.getView().getControl("parentid");
        // The picker listener is this class's own beforeF7Select, so the org id is added every
        // time the parentid picker opens.
        parentid.addBeforeF7SelectListener(this::beforeF7Select);
    }



    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the "setting" column opens the settings form; clicks on other hyperlink columns do
        // nothing here.
        if (event.getFieldName().equals("setting")) {//条件设置
            // "tctb_tax_main" is passed on as the settings form's entityNumber, and "filtername"
            // becomes the callback action id that closedCallBack checks.
            this.openSettingPage("tctb_tax_main", "filtername");
        }
    }

    protected void openSettingPage(String filterpage, String actionId) {//打开查询条件设置页面
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_tcvat_assist_setting");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityNumber", filterpage);

        EntryGrid subtable = this.getControl("subtable");
        // The focused row's stored filter is passed as "filterJson" so the settings form opens
        // with that row's current condition.
        int focusRow = subtable.getEntryState().getFocusRow();
        DynamicObject selectedRow = this.getModel().getEntryRowEntity("subtable", focusRow);
        formshowParameter.setCustomParam("filterJson", selectedRow.get("filter"));
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formshowParameter);
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("filtername".equals(evt.getActionId())) {//设置页面
            // The returned data is read as a map with "filterdescription" and "filtervalue"; when
            // it is null, the row is left unchanged.
            Map<String, Object> filterData = (Map) evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("subtable");
                this.getModel().setValue("description", filterData.get("filterdescription"), currentRowIndex);
                this.getModel().setValue("filter", filterData.get("filtervalue"), currentRowIndex);
            }
        }
    }
    public void beforeClosed(BeforeClosedEvent e) {
        // The prompt appears only when the model reports unsaved changes; otherwise the close goes
        // ahead.
        if (getModel().getDataChanged()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
            Map<Integer,String> btnNameMaps = new HashMap<>();
            // Button labels map Cancel to returning to edit, No to saving and exiting, and Yes to
            // exiting directly; confirmCallBack relies on this mapping.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","DiscountProjPlugin_0", "taxc-tpo",new Object[0]));
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("保存退出","DiscountProjPlugin_1", "taxc-tpo",new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出","DiscountProjPlugin_2", "taxc-tpo",new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "DiscountProjPlugin_3", "taxc-tpo",new Object[0]);
            getView().showConfirm(msg,getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks,btnNameMaps);
            // The close is always cancelled while the prompt is shown, and any real close is done
            // later in confirmCallBack.
            e.setCancel(true);
        }
    }
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        if ("close".equals(e.getCallBackId())) {
            // Clearing the changed flag before close lets the second beforeClosed pass without
            // asking again. Cancel matches neither branch, so the form stays open.
            if (e.getResult() == MessageBoxResult.Yes) {
                getModel().setDataChanged(false);
                getView().close();
            } else if (e.getResult() == MessageBoxResult.No) {
                // For No, the "save" operation runs before close is requested.
                getView().invokeOperation("save");
                getView().close();

            }
        }
    }

    /**
     * 业务单元字段的自定义参数
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the "parentid" field gets the "orgid" parameter, taken from the current request
        // context.
        if("parentid".equals(beforeF7SelectEvent.getProperty().getName())){
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("orgid",RequestContext.get().getOrgId());
        }
    }
}
