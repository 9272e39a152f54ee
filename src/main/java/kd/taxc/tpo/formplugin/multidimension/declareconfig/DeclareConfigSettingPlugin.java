/*
 * Handles four operations of the declare-configuration settings form once the platform has
 * finished each one: importing rows from an uploaded spreadsheet, clearing stored data, exporting
 * it to a file, and downloading a blank import template. afterDoOperation matches the operation
 * key and calls one protected method, and any other key does nothing. Each method reads its own
 * inputs from the form model and hands the work to DeclareConfigBusiness. It then reports back
 * through a notification or by opening a URL.
 */
package kd.taxc.tpo.formplugin.multidimension.declareconfig;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;
import kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigBusiness;

public class DeclareConfigSettingPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Keys are compared ignoring case, so "ImportConfig" reaches the same branch as
        // "importconfig".
        if ("importconfig".equalsIgnoreCase(operateKey)) {
            importConfig();
        } else if ("downloadconfig".equalsIgnoreCase(operateKey)) {
            downloadConfig();
        } else if ("exportconfig".equalsIgnoreCase(operateKey)) {
            exportConfig();
        } else if ("clearconfig".equalsIgnoreCase(operateKey)) {
            clearConfig();
        }
    }

    /**
     * 导入配置
     */
    protected void importConfig() {
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        List<Map<String, Object>> dataList = attachmentPanel.getAttachmentData();
        // Only the first attachment in the panel is imported, and any further uploaded files are
        // ignored.
        if (dataList != null && !dataList.isEmpty()) {
            Map<String, Object> fileData = dataList.get(0);
            String fileUrl = (String) fileData.get("url");
            // The row and column parent members are reduced to their ids and passed with the file
            // URL and the append flag read from the form.
            Long rowRootID = DynamicObjectUtils.getDynamicObjectValue(
                    (DynamicObject) this.getModel().getValue("rowmemberparent"), "id");
            Long colRootID = DynamicObjectUtils.getDynamicObjectValue(
                    (DynamicObject) this.getModel().getValue("colmemberparent"), "id");
            Boolean appendparent = (Boolean) this.getModel().getValue("appendparent");
            DeclareConfigBusiness.importBatchData(fileUrl, rowRootID, colRootID, appendparent, appendparent);
            this.getView().showSuccessNotification(ResManager.loadKDString("生成数据成功！", "DeclareConfigSettingPlugin_0", "taxc-tpo"));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要导入的文件！", "DeclareConfigSettingPlugin_6", "taxc-tpo"));
        }
    }

    /**
     * 清空数据
     */
    protected void clearConfig() {
        DynamicObject template = (DynamicObject) this.getModel().getValue("cleartemplate");
        DynamicObjectCollection sheets = (DynamicObjectCollection) this.getModel().getValue("clearsheets");
        // Clearing needs at least a template or one sheet; with neither, the method stops before
        // any business call is made.
        if (template == null && (sheets == null || sheets.isEmpty())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择模板或页签", "DeclareConfigSettingPlugin_1", "taxc-tpo"));
            return;
        }
        // Template and sheet selections are resolved to sheet codes. A null or empty result means
        // nothing matched, so the user is told to check the selection and no clear runs.
        List<String> sheetCodes = DeclareConfigBusiness.getSheetCodeList(template, sheets);
        if (sheetCodes != null && !sheetCodes.isEmpty()) {
            // Creator, date and the delete-parent flag are read from the form and passed to
            // clearBatchData together with the resolved sheet codes.
            Long creatorId = DynamicObjectUtils.getDynamicObjectValue(
                    (DynamicObject) this.getModel().getValue("creator"), "id");
            Date createTimeAfter = (Date) this.getModel().getValue("date");
            Boolean deleteParentMember = (Boolean) this.getModel().getValue("deleteparentmember");
            DeclareConfigBusiness.clearBatchData(sheetCodes, creatorId, createTimeAfter, deleteParentMember);
            this.getView().showSuccessNotification(ResManager.loadKDString("清空数据成功！", "DeclareConfigSettingPlugin_3", "taxc-tpo"));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("未查询到匹配的页签编码，请检查模板或页签配置", "DeclareConfigSettingPlugin_2", "taxc-tpo"));
        }
    }

    /**
     * 导出数据
     */
    protected void exportConfig() {
        DynamicObject template = (DynamicObject) this.getModel().getValue("template");
        DynamicObjectCollection sheets = (DynamicObjectCollection) this.getModel().getValue("sheets");
        if (template == null && (sheets == null || sheets.isEmpty())) {
            // 前置校验：必须选择模板或页签
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择模板或页签", "DeclareConfigSettingPlugin_1", "taxc-tpo"));
            return;
        }
        List<String> sheetCodes = DeclareConfigBusiness.getSheetCodeList(template, sheets);
        Boolean simplifyMemberCode = (Boolean) this.getModel().getValue("simplifymembercode");
        // 确定文件名前缀
        String fileNamePrefix;
        // Prefix rule, traced: chosen sheets resolving to the single code "A01" give "A01"; sheets
        // resolving to "A01" and "A02" give ""; no sheets and a template numbered "T1" give "T1".
        // Any chosen sheet takes precedence over the template.
        boolean sheetsSelected = sheets != null && !sheets.isEmpty();
        if (sheetsSelected && sheetCodes.size() == 1) {
            // 只选了一个页签 → 用页签编码
            fileNamePrefix = sheetCodes.get(0);
        } else if (sheetsSelected) {
            // 选了多个页签 → 用空
            fileNamePrefix = "";
        } else {
            // 没选页签 → 用模板编码
            fileNamePrefix = (template != null) ? template.getString("number") : "";
        }
        // The export returns a file URL, and opening it lets the browser download the file.
        String fileUrl = DeclareConfigBusiness.exportBatchData(sheetCodes, simplifyMemberCode, fileNamePrefix);
        this.getView().openUrl(fileUrl);
        this.getView().showSuccessNotification(ResManager.loadKDString("导出成功！", "DeclareConfigSettingPlugin_4", "taxc-tpo"));
    }

    /**
     * 下载模板
     */
    protected void downloadConfig() {
        String resourcePath = "/declareconfig/DeclareConfigImportTemplate.xlsx";
        String fileName = "DeclareConfigImportTemplate.xlsx";
        // The template is a classpath resource. try-with-resources closes the stream after it is
        // copied into the temporary file cache, which returns a download URL.
        try (InputStream ins = DeclareConfigSettingPlugin.class.getResourceAsStream(resourcePath)) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, ins, 5000);
            this.getView().openUrl(url);
        } catch (Exception e) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("下载模板失败：%s", "DeclareConfigSettingPlugin_5", "taxc-tpo"), e.getMessage()));
        }
    }
}
