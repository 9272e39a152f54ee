/*
 * Backs a child form for exporting and importing template sheets through Excel. On "download" it
 * runs the parent's "exportexcelfile" operation with isStrict set to "false" and pushes the result
 * to the client. On "update" it reads the uploaded attachments and returns early when there are
 * none. The getWorkbook overloads turn a temp-file URL or stream into a POI Workbook.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.io.InputStream;
import java.net.URL;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.OperateOption;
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
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class MultiDiSheetImportPlugin extends AbstractFormPlugin implements UploadListener {

    private final static Log LOGGER = LogFactory.getLog(MultiDiSheetImportPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The upload listener links this plugin to the attachment panel whose data "update" reads.
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if ("download".equals(operateKey)) {
            // Despite its name, childView is the parent view, and the export runs there.
            IFormView childView = this.getView().getParentView();
            OperateOption option = OperateOption.create();
            // Passed as the string "false". What it changes is decided by the exportexcelfile
            // operation.
            option.setVariableValue("isStrict","false");
            childView.invokeOperation("exportexcelfile", option);
            // Sends the parent's queued actions to the client, which is needed because the
            // operation was invoked from this child form.
            this.getView().sendFormAction(childView);
        } else if ("update".equals(operateKey)) {

            AttachmentPanel attachmentpanel = (AttachmentPanel) this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentpanel.getAttachmentData();
            // An empty attachment panel ends the update here.
            if (ObjectUtils.isEmpty(attachmentData)) {
                return;
            }

        }
    }

    @Override
    public void upload(UploadEvent evt) {
        System.out.println();
    }

    private Object getCellValue(Cell cell) {
        return (Object) cell;
    }

    public Workbook getWorkbook(InputStream inputStream){
        Workbook hssfWorkbook;
        try {
            // Any failure to open the stream as xls or xlsx becomes a KDBizException asking for an
            // Excel file.
            hssfWorkbook = WorkbookFactory.create(inputStream);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel格式文件。", "MultiDiSheetImportPlugin_0", "taxc-tpo"));
        }
        return hssfWorkbook;
    }

    public Workbook getWorkbook(String fileUrl){
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        Workbook workbook = null;
        InputStream inStream = null;
        try {
            // Builds a map of query parameters and fetches the temp file by configKey and id.
            // Pairs without exactly one '=' are skipped.
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>();
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                if (!ObjectUtils.isEmpty(p) && p.length == 2) {
                    downloadFileParams.put(p[0], p[1]);
                }
            }
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();
            workbook = getWorkbook(inStream);

        } catch (Exception e) {
            // Exceptions are logged and null is returned, including when the content is not Excel,
            // so callers must check for null.
            LOGGER.error("loadTextFileString error", e);
        }
        return workbook;
    }

}
