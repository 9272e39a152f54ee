/*
 * List plugin for the report item, template and MDE rule relation list. Clicking a report item
 * number opens the formula configuration form in a new main tab, instead of the default edit page.
 * The form receives the row's template and cell key as custom parameters. When that form closes,
 * the callback refreshes the list so edits show up.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报表项-模板-MDE规则关系查询
 *
 */
public class TempRuleRelationListPlugin extends AbstractListPlugin {

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList billlist = (BillList) getControl("billlistap");
        String billFormId = billlist.getBillFormId();

        // Only the report item number column is redirected; other hyperlink columns keep the
        // list's default behaviour.
        if ("reportitem_number".equals(args.getFieldName())) {
            // 报表项点击进入指标公式配置界面
            // 获取当前选中行主键，弹窗调整
            ListSelectedRow currentSelectedRowInfo = billlist.getCurrentSelectedRowInfo();
            // Loads the full record by the clicked row's primary key so nested template fields can
            // be read below.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), billFormId);
            // 定义弹出窗口参数
            FormShowParameter parameter = new FormShowParameter();
            // 指标公式配置界面标识
            parameter.setFormId("tpo_formula_config");
            // 设置弹出页面打开模式
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setParentPageId(getView().getPageId());
            parameter.setStatus(OperationStatus.EDIT);
            // The report item number is passed to the formula form as its cell key.
            String cellkey = dynamicObject.getString("reportitem.number");
            String templatetype = dynamicObject.getString("template.type.id");
            String templateNumber = dynamicObject.getString("template.number");
            String templateId = dynamicObject.getString("template.id");
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("templatenum", templateNumber);
            customParams.put("templateid", templateId);
            customParams.put("cellkey", cellkey);
            customParams.put("templatetype", templatetype);
            parameter.setCustomParams(customParams);
            // This action id must match the one checked in closedCallBack, or the list will not
            // refresh.
            CloseCallBack closeCallBack = new CloseCallBack(this, "tpo_formula_config");
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);
            // 终止进入“编辑”界面
            args.setCancel(true);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Callbacks from other forms are ignored; only closing the formula configuration form
        // triggers a refresh.
        if ("tpo_formula_config".equals(actionId)) {
            // 弹窗关闭后，执行回调操作
            BillList billlist = (BillList) getControl("billlistap");
            // 刷新列表数据
            billlist.refresh();
        }
    }

}
