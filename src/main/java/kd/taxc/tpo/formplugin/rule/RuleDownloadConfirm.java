/*
 * Form plugin for a confirmation dialog that downloads rules into chosen organizations. Pressing
 * OK checks the inputs in order: at least one organization, then a rule type. It then reads the
 * rule ids the opener passed as a JSON list in the "rule" custom parameter and hands all three to
 * RuleService.downloadRule. The service's string result goes back to the parent view before the
 * dialog closes, while Cancel only closes. The organization picker is narrowed in beforeF7Select
 * to the ids returned by a permission query for the current user and app.
 */
package kd.taxc.tpo.formplugin.rule;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.business.rule.RuleService;

public class RuleDownloadConfirm extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNOK = "btnok";
    private static final String ID = "id";
    private static final String ORG = "org";

    /**
     * 注册控件监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Both buttons are handled in click, and this plugin is the org field's F7 listener, so
        // beforeF7Select runs each time the organization picker opens.
        this.addClickListeners(new String[]{KEY_BTNCANCEL, KEY_BTNOK});
        // 组织监听
        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    /**
     * 加载数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    }

    /**
     * 数据改变事件监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
    }

    /**
     * 点击
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (KEY_BTNOK.equalsIgnoreCase(key)) {
            // 校验组织必录
            MulBasedataDynamicObjectCollection orgs = (MulBasedataDynamicObjectCollection) this.getModel().getValue("org");
            // Each failed check shows a notification and returns without closing, so the user can
            // fix the input and press OK again.
            if (CollectionUtils.isEmpty(orgs)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择组织。", "RuleDownloadConfirm_0", "taxc-tpo", new Object[0]));
                return;
            }
            // The org field is multi-select: each element holds the chosen organization under
            // "fbasedataid", and only that organization's id is passed on.
            List<Long> selectOrgList = orgs.stream().map(m-> m.getDynamicObject("fbasedataid").getLong(ID)).collect(Collectors.toList());
            String ruleType = (String) this.getModel().getValue("ruletype");
            if(StringUtil.isBlank(ruleType)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择规则类型。", "RuleDownloadConfirm_1", "taxc-tpo", new Object[0]));
                return;
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String ruleStr = (String) customParams.getOrDefault("rule", "");
            //下载规则的主表id 集合
            List<Long> ruleList = SerializationUtils.fromJsonStringToList(ruleStr, Long.class);
            String downloadResult="";
            // The service result is handed unchanged to the opening form as return data, and only
            // then is this dialog closed.
            downloadResult = RuleService.downloadRule(ruleList,selectOrgList,ruleType);
            this.getView().returnDataToParent(downloadResult);
            this.getView().close();
        }
        if (KEY_BTNCANCEL.equalsIgnoreCase(key)) {
            this.getView().close();
        }
    }

    /**
     * Copies the given object's fields, without its entries, into a new tcvat_all_rule_config
     * record. It sets issystem to "0" when that field reads as null, attaches the group id and
     * saves the record at once.
     */
    private void saveData(String formId, Long groupId, DynamicObject obj) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_all_rule_config");
        BeanCopyUtils.copyDynamicObjectWithoutEntity(obj, dynamicObject);
        if (null == dynamicObject.getString("issystem")) {
            dynamicObject.set("issystem", "0");
        }
        dynamicObject.set("group", groupId);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        long userId = RequestContext.get().getCurrUserId();
        String appid = this.getView().getFormShowParameter().getAppId();
        // Asks for the organization ids the current user may use in this app for the tpo_rule
        // entity under the given permission item code.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(userId, appid, "tpo_rule", "45H/O1=4C4D7");
        // When the query fails, no filter is added, so the picker keeps its unfiltered list.
        if (taxResult.isSuccess()) {
            List<Long> orgList = taxResult.getData();
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", orgList));
        }
    }
}
