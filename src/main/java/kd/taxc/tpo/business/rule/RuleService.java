/*
 * Copies shared tpo_rule rules into per-organisation rule forms, and supplies helpers for
 * taxpayer-type checks, button permission ids and the default organisation of a new rule. Each
 * downloadRule overload loads the chosen rules and fetches tax-main data for the chosen
 * organisations. It then tries every organisation and rule pair, appending one localized line per
 * pair to the returned message. Every attempt past the form-id check is logged through
 * downloadHistory, which also flags the source rule. The overloads differ only in how organisation
 * data is queried.
 */
package kd.taxc.tpo.business.rule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.common.enums.RuleTypeStrategyEnum;

public class RuleService {

    /**
     * Entity number of the source rules; both downloadRule overloads load the selected ids from
     * it.
     */
    public static final String TPO_RULE="tpo_rule";
    //规则界面下载按钮权限项
    public final static String DOWNLOAD_PERM = "45H/O1=4C4D7";
    //查看下载规则界面列表中的按钮权限项
    public final static String VIEWDOWNLOAD_PERM = "45H/TA/UW5/8";

    /**
     * Maps button keys to permission ids and is read only through getPermIdByBtnKey.
     */
    private static Map<String, String> ruleBtnPerm = new HashMap<String, String>() {
        {
            put("download", DOWNLOAD_PERM);
            put("viewdownload",VIEWDOWNLOAD_PERM);
        }
    };

    // “私有规则”下载时，小规模纳税人组织无需下载的规则分组id
    private static List<String> SPECIAL_FORMIDS = new ArrayList<String>() {
        {
            // Entries are compared with a rule's group.id, not a form id; a match, together with
            // tax type tcvat and rule type private, triggers the small-scale taxpayer skip in
            // downloadRule.
            add("1870264820906220544");
            add("1870265525532515328");
            add("1870266309020112896");
            add("1870265821113505792");
            add("1890543755803520000");
            add("1890632930188217344");
            add("1891260790015877120");
            add("1891260951278477312");
            add("1891379881984783360");
            add("1891408507782290432");
            add("1891408824250915840");
        }
    };

    /**
     * 判断是否是一般纳税人
     * @param list 纳税信息的纳税人类型
     * @param ruletype 规则类型
     * @param existTypeChange 是否存在纳税人类型变更的情况
     * @return true，是一般纳税人 false不是
     */
    public static boolean isybnsr(DynamicObjectCollection list, String ruletype, boolean existTypeChange){

        // Public rules and cases with a taxpayer-type change always count as general taxpayer,
        // whatever the list holds.
        if("public".equals(ruletype) || existTypeChange){
            return true;
        }else {
            if(EmptyCheckUtils.isNotEmpty(list)){
                // Only the first entry is read. Example: first entry ybnsr gives true; xgmnsr, any
                // other value or an empty list gives false.
                DynamicObject dy= list.get(0);
                if("ybnsr".equals(dy.getString("taxpayertype"))){
                    return true;
                }else if("xgmnsr".equals(dy.getString("taxpayertype"))){
                    return false;
                }
            }
            return false;
        }
    }

    // 根据按钮key获取权限id
    public static String getPermIdByBtnKey(String btnKey) {
        // Unknown keys yield an empty string, e.g. "download" gives DOWNLOAD_PERM while "save"
        // gives "".
        return ruleBtnPerm.getOrDefault(btnKey,"");
    }

    /**
     * 获取规则页面公共新增界面上的主体的默认组织（默认组织是登录用户默认组织）
     * @param selectedMainOrgIds 列表选中的主体组织
     */
    public static Long getCreateOrgId(List<Long> selectedMainOrgIds){
        Long orgId;
        // With zero or several selections there is no single org to prefer, so the request's org
        // is used; the list must not be null since size() is called.
        if (selectedMainOrgIds.size() != 1){
           orgId = RequestContext.get().getOrgId();
        } else {
           orgId = selectedMainOrgIds.get(0);
        }
        TaxResult<Boolean> isTaxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId);
        // A chosen org that is not a tax main falls back to the user's default org, and only if
        // that org is a tax main; otherwise 0L means no default.
        if (!(Boolean) isTaxcMainByOrgId.getData()){
            // If the chosen org already is the default org, asking again would give the same
            // answer, so 0L is returned at once. Example: selected [5], 5 not a tax main, default
            // 5 gives 0L; default 7 being a tax main gives 7.
            if (orgId.compareTo(PermissionUtils.getDefaultOrgId()) == 0) {
                return 0L;
            }
            isTaxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(PermissionUtils.getDefaultOrgId());
            if (!(Boolean) isTaxcMainByOrgId.getData()){
                return 0L;
            }
            orgId = PermissionUtils.getDefaultOrgId();
        }
        return orgId;
    }


    /**
     * 下载规则
     *
     * @param ruleList 勾选的基础数据规则
     * @param orgList  勾选的组织
     *
     */
    public static String downloadRule(List<Long> ruleList, List<Long> orgList, String ruleType) {
        //下载结果信息
        StringBuilder message = new StringBuilder();
        //选中的基础数据规则
        DynamicObject[] ruleCollection = BusinessDataServiceHelper.load(ruleList.toArray(), MetadataServiceHelper.getDataEntityType(TPO_RULE));
        //选中的组织信息
        TaxResult<List<DynamicObject>> orgInfo = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(orgList);
        // Starts empty so that, when the query fails or returns nothing, the small-scale check
        // finds no org and the rule is downloaded as usual.
        List<DynamicObject> list = new ArrayList<>(0);
        if(orgInfo.isSuccess() && EmptyCheckUtils.isNotEmpty(orgInfo.getData())){
            list = orgInfo.getData();
        }
        //遍历每个组织，下载规则
        for (Long org : orgList) {
             // Every org is paired with every rule, so 2 orgs and 3 rules give 6 attempts and up
             // to 6 message lines.
             for (DynamicObject rule : ruleCollection) {

                 // Taken per attempt and stored as the history record's start time.
                 Date starttime = new Date();

                 String ruleName = rule.getString("name");
                 String group = rule.getString("group.id");
                 // The rule's group picks the strategy, which supplies both the target form id and
                 // the tax type that routes the save call.
                 RuleTypeStrategyEnum ruleTypeStrategyEnum = RuleTypeStrategyEnum.getStrategyByGroupId(group);
                 String formId = ruleTypeStrategyEnum.getFormId();
                 // A blank form id ends the attempt with a format error; unlike the later
                 // failures, no history record is written here.
                 if (StringUtil.isBlank(formId)) {
                     message.append(String.format(ResManager.loadKDString("规则：“%s”数据格式错误。", "RuleDownloadConfirm_2", "taxc-tpo"), ruleName)).append("\n");
                     continue;
                 }

                 // Small-scale taxpayers skip the listed private VAT rule groups. The org is
                 // matched on orgid.id in the queried data and only its first category entry's
                 // taxpayer type is read; an org missing from that data is not skipped.
                 if("tcvat".equals(ruleTypeStrategyEnum.getTaxType()) && SPECIAL_FORMIDS.contains(group) && "private".equals(ruleType)){
                     DynamicObject orgObject = list.stream().filter(e -> org.equals(e.getLong("orgid.id"))).findFirst().orElse(null);

                     if(orgObject != null){
                         DynamicObjectCollection categoryentryentity = orgObject.getDynamicObjectCollection("categoryentryentity");
                         if(EmptyCheckUtils.isNotEmpty(categoryentryentity) && "xgmnsr".equals(categoryentryentity.get(0).getString("taxpayertype"))){
                             String failMsg = String.format(ResManager.loadKDString("“%1$s”组织为小规模纳税人，无需下载自用的“%2$s”。", "RuleDownloadConfirm_5", "taxc-tpo"), orgObject.getString("orgid.name"), ruleName);
                             message.append(failMsg).append("\n");
                             // The skip is logged as a failed attempt with the reason as detail,
                             // then the next rule is tried.
                             downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                             continue;
                         }
                     }
                 }

                 // ruledetail_tag holds the serialized rule body, rebuilt below as an entity of
                 // the strategy's form.
                 String ruledetail = rule.getString("ruledetail_tag");
                 EntityMetadataCache.getDataEntityType(formId);
                 DynamicObject obj = null;
                 // A parse exception and a null result are both reported as a format error and
                 // logged as failed.
                 try {
                    obj = DynamicObjectUtils.serializeToDataEntity(ruledetail, formId);
                }catch(Exception e){
                     String failMsg = String.format(ResManager.loadKDString("规则：“%s”数据格式错误。", "RuleDownloadConfirm_2", "taxc-tpo"), ruleName);
                     message.append(failMsg).append("\n");
                     downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                    continue;
                 }
                 if(obj == null){
                     String failMsg = String.format(ResManager.loadKDString("规则：“%s”数据格式错误。", "RuleDownloadConfirm_2", "taxc-tpo"), ruleName);
                     message.append(failMsg).append("\n");
                     downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                 }else{
                     // The duplicate check runs against the target form and is keyed only by org
                     // and rule name.
                     QFilter orgFilter = new QFilter("org", "=", org);
                     QFilter ruleFilter = new QFilter("name", "=", ruleName);
                     // A same-named rule already in the org blocks the copy, so a second download
                     // leaves the first copy untouched and logs "already exists".
                     boolean existData = QueryServiceHelper.exists(formId, new QFilter[] {orgFilter, ruleFilter});
                     if (existData) {
                         String failMsg = String.format(ResManager.loadKDString("规则：“%s”已存在。", "RuleDownloadConfirm_3", "taxc-tpo"), ruleName);
                         message.append(failMsg).append("\r");
                         downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                     } else {
                         // The copy is bound to the target org and rule type and starts disabled.
                         obj.set("org_id", org);
                         obj.set("ruletype", ruleType);
                         //默认规则停启用状态为禁用
                         obj.set("enable", 0);
                         DynamicObject newRuleObject = BeanCopyUtils.copyDataExcludePKId(obj);
                         // The save is routed to the ApiRuleService of the strategy's tax type
                         // with the entity and "1"; it counts as success only when isSuccess holds
                         // and data is not null.
                         TaxResult<DynamicObject> result  = (TaxResult<DynamicObject>) DispatchServiceHelper.invokeBizService("taxc", ruleTypeStrategyEnum.getTaxType(), "ApiRuleService", "saveRule",  new Object[]{newRuleObject, "1"});
                         if(result.isSuccess() && result.getData() != null){
                             DynamicObject resultObject = (DynamicObject)result.getData();
                             message.append(String.format(ResManager.loadKDString("规则：“%s”下载成功。","RuleDownloadConfirm_4", "taxc-tpo"), ruleName)).append("\n");
                             Date endtime = new Date();
                             // Only here are an end time and the new rule's id and number passed,
                             // and the non-blank number is what marks the history record as a
                             // success.
                             downloadHistory(rule, starttime, endtime, org, ruleType, resultObject.getLong("id"), resultObject.getString("number"), "");
                         }else{
                             String failMsg = String.format(ResManager.loadKDString("规则：“%s”下载失败。", "RuleService_0", "taxc-tpo"), ruleName);
                             message.append(failMsg).append("\n");
                             downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                         }
                     }
                 }

             }

        }

        return message.toString();
    }

    /**
     * 下载规则
     *
     * @param ruleList 勾选的基础数据规则
     * @param orgList  勾选的组织
     *
     */
    public static String downloadRule(List<Long> ruleList, List<Long> orgList, String ruleType, String taxtype) {
        //下载结果信息
        StringBuilder message = new StringBuilder();
        //选中的基础数据规则
        DynamicObject[] ruleCollection = BusinessDataServiceHelper.load(ruleList.toArray(), MetadataServiceHelper.getDataEntityType(TPO_RULE));
        //选中的组织信息
        TaxResult<List<DynamicObject>> orgInfo = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndTaxtype(orgList, taxtype);
        // Same flow as the other overload. Org data is queried by the given taxtype instead of the
        // VAT-specific query, and that data serves only the small-scale check.
        List<DynamicObject> list = new ArrayList<>(0);
        if(orgInfo.isSuccess() && EmptyCheckUtils.isNotEmpty(orgInfo.getData())){
            list = orgInfo.getData();
        }
        //遍历每个组织，下载规则
        for (Long org : orgList) {
            for (DynamicObject rule : ruleCollection) {

                Date starttime = new Date();

                String ruleName = rule.getString("name");
                String group = rule.getString("group.id");
                RuleTypeStrategyEnum ruleTypeStrategyEnum = RuleTypeStrategyEnum.getStrategyByGroupId(group);
                String formId = ruleTypeStrategyEnum.getFormId();
                if (StringUtil.isBlank(formId)) {
                    message.append(String.format(ResManager.loadKDString("规则：“%s”数据格式错误。", "RuleDownloadConfirm_2", "taxc-tpo"), ruleName)).append("\n");
                    continue;
                }

                if("tcvat".equals(ruleTypeStrategyEnum.getTaxType()) && SPECIAL_FORMIDS.contains(group) && "private".equals(ruleType)){
                    DynamicObject orgObject = list.stream().filter(e -> org.equals(e.getLong("orgid.id"))).findFirst().orElse(null);

                    if(orgObject != null){
                        DynamicObjectCollection categoryentryentity = orgObject.getDynamicObjectCollection("categoryentryentity");
                        if(EmptyCheckUtils.isNotEmpty(categoryentryentity) && "xgmnsr".equals(categoryentryentity.get(0).getString("taxpayertype"))){
                            String failMsg = String.format(ResManager.loadKDString("“%1$s”组织为小规模纳税人，无需下载自用的“%2$s”。", "RuleDownloadConfirm_5", "taxc-tpo"), orgObject.getString("orgid.name"), ruleName);
                            message.append(failMsg).append("\n");
                            downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                            continue;
                        }
                    }
                }

                String ruledetail = rule.getString("ruledetail_tag");
                EntityMetadataCache.getDataEntityType(formId);
                DynamicObject obj = null;
                try {
                    obj = DynamicObjectUtils.serializeToDataEntity(ruledetail, formId);
                }catch(Exception e){
                    String failMsg = String.format(ResManager.loadKDString("规则：“%s”数据格式错误。", "RuleDownloadConfirm_2", "taxc-tpo"), ruleName);
                    message.append(failMsg).append("\n");
                    downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                    continue;
                }
                if(obj == null){
                    String failMsg = String.format(ResManager.loadKDString("规则：“%s”数据格式错误。", "RuleDownloadConfirm_2", "taxc-tpo"), ruleName);
                    message.append(failMsg).append("\n");
                    downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                }else{
                    QFilter orgFilter = new QFilter("org", "=", org);
                    QFilter ruleFilter = new QFilter("name", "=", ruleName);
                    boolean existData = QueryServiceHelper.exists(formId, new QFilter[] {orgFilter, ruleFilter});
                    if (existData) {
                        String failMsg = String.format(ResManager.loadKDString("规则：“%s”已存在。", "RuleDownloadConfirm_3", "taxc-tpo"), ruleName);
                        message.append(failMsg).append("\r");
                        downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                    } else {
                        obj.set("org_id", org);
                        obj.set("ruletype", ruleType);
                        //默认规则停启用状态为禁用
                        obj.set("enable", 0);
                        DynamicObject newRuleObject = BeanCopyUtils.copyDataExcludePKId(obj);
                        // The service is chosen by the strategy's tax type, not by the taxtype
                        // argument, which only affects which org data is fetched.
                        TaxResult<DynamicObject> result  = (TaxResult<DynamicObject>) DispatchServiceHelper.invokeBizService("taxc", ruleTypeStrategyEnum.getTaxType(), "ApiRuleService", "saveRule",  new Object[]{newRuleObject, "1"});
                        if(result.isSuccess() && result.getData() != null){
                            DynamicObject resultObject = (DynamicObject)result.getData();
                            message.append(String.format(ResManager.loadKDString("规则：“%s”下载成功。","RuleDownloadConfirm_4", "taxc-tpo"), ruleName)).append("\n");
                            Date endtime = new Date();
                            downloadHistory(rule, starttime, endtime, org, ruleType, resultObject.getLong("id"), resultObject.getString("number"), "");
                        }else{
                            String failMsg = String.format(ResManager.loadKDString("规则：“%s”下载失败。", "RuleService_0", "taxc-tpo"), ruleName);
                            message.append(failMsg).append("\n");
                            downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                        }
                    }
                }

            }

        }

        // The message holds one line per attempted pair, in org-then-rule order.
        return message.toString();
    }

    /**
     * Writes one tpo_download_history record per attempt. Failures pass a null end time, target id
     * 0 and an empty number; a successful save passes the new rule's id and number.
     */
    public static void downloadHistory(DynamicObject rule, Date starttime, Date endtime, Long org, String ruleType, Long targetRuleId, String targetRuleNumber, String failMsg){
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tpo_download_history");
        DynamicObject downloadLogObj = new DynamicObject(mainEntityType);

        downloadLogObj.set("sourserule", rule);
        downloadLogObj.set("targetrule", targetRuleId);
        downloadLogObj.set("number", targetRuleNumber);
        downloadLogObj.set("starttime", starttime);
        downloadLogObj.set("endtime", endtime);
        downloadLogObj.set("org", org);
        downloadLogObj.set("ruletype",ruleType);
        RequestContext context = RequestContext.get();
        downloadLogObj.set("operator", context.getUserId());
        downloadLogObj.set("operatetime",new Date());
        downloadLogObj.set("detailmsg", failMsg);
        // Success is read from targetRuleNumber alone: a number such as "R001" gives 1, "" gives
        // 0.
        downloadLogObj.set("issuccess", StringUtil.isBlank(targetRuleNumber) ? 0 : 1);
        SaveServiceHelper.save(new DynamicObject[]{ downloadLogObj });

        // The source rule is marked and updated on every logged attempt, failures included, so
        // dowloadhistory becomes "1" even when no rule was created.
        rule.set("dowloadhistory","1");
        SaveServiceHelper.update(rule);
    }

}
