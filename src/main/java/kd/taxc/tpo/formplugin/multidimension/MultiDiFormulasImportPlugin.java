/*
 * Backs a child form for exporting and importing a template's formulas through Excel. Its parent's
 * data entity supplies the template id. On "download" it builds a formula workbook and opens its
 * URL. On "update" it applies each uploaded attachment to the template's sheets, then shows a
 * success message on the parent and refreshes it. The remaining public helpers load a template's
 * content and turn an uploaded temp-file URL into a POI Workbook.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.service.MultiDeclareTemplateFormulaExportService;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tpo.business.multidideclare.MultiSheetFormulasBussiness;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class MultiDiFormulasImportPlugin  extends AbstractFormPlugin implements UploadListener {

    private final static Log LOGGER = LogFactory.getLog(MultiDiFormulasImportPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The upload listener hooks this plugin to the attachment panel that holds the files read
        // by "update".
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Read for every operation, so the form must be opened from a parent whose data entity has
        // an id field.
        Long templateId = getView().getParentView().getModel().getDataEntity().getLong("id");
        if ("download".equals(operateKey)) {
            //生成打开模板文件
            String buildExcel = MultiSheetFormulasBussiness.buildFormulaExcel(templateId);
            // An empty result means there is nothing to open, and no message is shown.
            if (ObjectUtils.isEmpty(buildExcel)) {
                return;
            }
            this.getView().openUrl(buildExcel);
        } else if ("update".equals(operateKey)) {

            AttachmentPanel attachmentpanel = (AttachmentPanel) this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentpanel.getAttachmentData();
            // With no uploaded files, update does nothing and shows no notification.
            if (ObjectUtils.isEmpty(attachmentData)) {
                return;
            }
            List<Long> sheetIdList = new ArrayList<>(12);
            // Sheet ids are fetched once and shared by every attachment, so each file is applied
            // against the same sheet list.
            sheetIdList.addAll(MultiDeclareTemplateFormulaExportService.getSheetIdList(templateId));
            for (Map<String, Object> attachment : attachmentData) {
                // Files are processed in the order the attachment panel returns them.
                MultiSheetFormulasBussiness.buildExeclFlagToFormula(attachment.get("url").toString(), sheetIdList);
            }


            OperateOption option = OperateOption.create();
            // Despite its name, childView holds the parent view. sendFormAction pushes the
            // parent's queued notification and refresh to the client, since they are issued from
            // this child form.
            IFormView childView = this.getView().getParentView();
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "MultiDiFormulasImportPlugin_2", "taxc-tpo"));
            this.getView().getParentView().invokeOperation("refresh", option);
            this.getView().sendFormAction(childView);

        }
    }

    @Override
    public void upload(UploadEvent evt) {
        System.out.println();
    }

    private Object getCellValue(Cell cell) {
        return (Object) cell;
    }

    //获取模板原数据
    public static String getTemplateString(Long templateId) {
        // Loads the tpo_template record by id and returns its content_tag string; an unknown id
        // raises a KDBizException with an export-failed message.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
        if (template == null) {
            throw new KDBizException(ResManager.loadKDString("导出失败，模板不存在。", "MultiDiFormulasImportPlugin_0", "taxc-tpo"));
        }
        return template.getString("content_tag");
    }

    public Workbook getWorkbook(InputStream inputStream){
        Workbook hssfWorkbook;
        // Any failure of WorkbookFactory.create, such as a file that is not xls or xlsx, becomes a
        // KDBizException asking for an Excel file.
        try {
            hssfWorkbook = WorkbookFactory.create(inputStream);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel格式文件。", "MultiDiFormulasImportPlugin_1", "taxc-tpo"));
        }
        return hssfWorkbook;
    }

    public Workbook getWorkbook(String fileUrl){
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        Workbook workbook = null;
        InputStream inStream = null;
        try {
            // Splits the URL query into key/value pairs and looks up the temp file by configKey
            // and id. For example, "?configKey=a&id=b" leads to downLoad.get("a", "b").
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>();
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                // Pairs without exactly one '=' are skipped, so a value that itself contains '='
                // is dropped.
                if (!ObjectUtils.isEmpty(p) && p.length == 2) {
                    downloadFileParams.put(p[0], p[1]);
                }
            }
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();
            workbook = getWorkbook(inStream);

        } catch (Exception e) {
            // Every exception here is logged, including the KDBizException from the stream
            // overload, and null is returned, so callers must handle a null workbook.
            LOGGER.error("loadTextFileString error", e);
        }
        return workbook;
    }

}
