/*
 * Checks the declaration model configuration of chosen sheets and reports what it finds. When the
 * btncheckfix button is clicked, the code resolves sheet ids from the selected sheets or, if none
 * are selected, from the selected template. It passes them with the row/column mapping flag to
 * SbModelCheckFixBusiness.checkFix and writes a grouped text report into the "show" field. If
 * problems are found and the download checkbox is ticked, the same results are exported as an xlsx
 * workbook, saved to the temp file cache and opened by URL. toHeads and toObjects must stay
 * aligned column by column.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.SheetCheckFixDto;
import kd.taxc.bdtaxr.common.dto.SheetCheckFixOptions;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.business.multidideclare.MultiTemplateBusiness;
import kd.taxc.tpo.business.multidideclare.SbModelCheckFixBusiness;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description 申报模型配置检查修复
 */
public class SbModelCheckFixPlugin extends AbstractFormPlugin {

    /**
     * Only used to log an IOException raised while building or writing the export workbook.
     */
    private static final Log logger = LogFactory.getLog(SbModelCheckFixPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定控件点击事件
        this.addClickListeners("btncheckfix");
    }

    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        // Only the btncheckfix key does any work; any other control falls into the empty default
        // branch.
        switch (control.getKey()) {
            case "btncheckfix": {
                checkFix();
                break;
            }
            default: {

            }
        }
    }


    /**
     * 检查修复
     */
    private void checkFix() {
        DynamicObject template = (DynamicObject) this.getModel().getValue("template");
        DynamicObjectCollection sheets = (DynamicObjectCollection) this.getModel().getValue("sheets");
        // Selected sheets take precedence over the template; the template is consulted only when
        // no sheet is selected.
        List<Long> sheetIds = getSheetIds(template, sheets);
        // With neither a sheet nor a template chosen, the output field is cleared and a tip is
        // shown before any business call is made.
        if (EmptyCheckUtils.isEmpty(sheetIds)) {
            this.getModel().setValue("show", "");
            this.getView().showTipNotification(ResManager.loadKDString("请选择模板或页签。", "SbModelCheckFixPlugin_15", "taxc-tpo", new Object[0]));
            return;
        }

        // This start text is overwritten by the final report at the end of this method.
        this.getModel().setValue("show", ResManager.loadKDString("开始检查", "SbModelCheckFixPlugin_0", "taxc-tpo", new Object[0]));

        boolean checkrowcolmaping = (boolean) this.getModel().getValue("checkrowcolmaping");
        SheetCheckFixOptions options = new SheetCheckFixOptions(sheetIds, checkrowcolmaping);
        List<SheetCheckFixDto> checkFixDtos = SbModelCheckFixBusiness.checkFix(options);
        StringBuilder showResult = new StringBuilder();
        if (EmptyCheckUtils.isNotEmpty(checkFixDtos)) {
            // Results are grouped by the string from getFixTitle, so entries sharing fix type,
            // title and level print under one header; groupingBy gives no ordering promise, so
            // groups may not follow the input order.
            Map<String, List<SheetCheckFixDto>> collect = checkFixDtos.stream().collect(Collectors.groupingBy(v -> this.getFixTitle(v)));
            for (Map.Entry<String, List<SheetCheckFixDto>> entry : collect.entrySet()) {
                // Each group prints as a "-- title" line, one detail line per result, then a
                // closing "-- " line.
                showResult.append("-- ").append(entry.getKey()).append("\n");
                showResult.append(this.getFixDetails(entry.getValue()));
                showResult.append("-- ").append("\n");
            }

            // The export is only offered inside the non-empty branch, so a clean check never
            // produces a file.
            boolean isDownloadresult = (boolean) this.getModel().getValue("cbxdownloadresult");
            if (isDownloadresult) {
                this.downloadResult(checkFixDtos);
            }
        } else {
            // An empty or null result list is reported as a normal check.
            showResult.append(ResManager.loadKDString("检查正常", "SbModelCheckFixPlugin_1", "taxc-tpo", new Object[0]));
        }

        this.getModel().setValue("show", showResult.toString());
        // Pushes the updated "show" value to the client page.
        this.getView().updateView("show");
    }

    /**
     * 下载检查结果
     */
    private void downloadResult(List<SheetCheckFixDto> checkResultVos) {
        // try-with-resources closes the workbook; an IOException is only logged, so the user gets
        // neither a file nor a message.
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("申报模型配置检查结果", "SbModelCheckFixPlugin_2", "taxc-tpo", new Object[0]));

            String[] headers = this.toHeads();
            // 创建标题行
            Row headerRow = sheet.createRow(0);
            // Header cells go in row 0, so data rows start at index 1.
            for (int i = 0; i < headers.length; i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(headers[i]); // 直接设置字符串值
            }

            // 填充数据
            List<Object[]> data = checkResultVos.stream().map(v -> this.toObjects(v)).collect(Collectors.toList());
            int rowNum = 1;
            for (Object[] rowData : data) {
                Row row = sheet.createRow(rowNum++);
                int colNum = 0;
                // Column positions come from the array order in toObjects, which matches toHeads.
                for (Object field : rowData) {
                    Cell cell = row.createCell(colNum++);
                    // Any value that is neither a String nor a Number, including null, leaves the
                    // cell blank. Long values such as sheet or basedata ids are written as text.
                    if (field instanceof String) {
                        cell.setCellValue((String) field); // 字符串设置
                    } else if (field instanceof Long) {
                        cell.setCellValue(String.valueOf(field));
                    } else if (field instanceof Number) {
                        // Numbers other than Long, such as an Integer level, are stored as numeric
                        // cells through doubleValue.
                        cell.setCellValue(((Number) field).doubleValue()); // 数字设置
                    }
                }
            }

            // 自动调整列宽度
            for (int i = 0; i < headers.length; i++) {
                // Sizing runs after all rows are written, so widths account for the data as well
                // as the headers.
                sheet.autoSizeColumn(i);
            }

            // The workbook is serialized into memory first because the cache call below takes an
            // input stream built from the byte array.
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                workbook.write(out);
                String fileName = ResManager.loadKDString("申报模型配置检查结果", "SbModelCheckFixPlugin_2", "taxc-tpo", new Object[0]);
                // A second-resolution timestamp suffix keeps file names from repeated runs
                // distinct.
                fileName += new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                // saveAsUrl stores the bytes under the .xlsx name and returns a URL, which openUrl
                // hands to the browser for download.
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 5000);
                this.getView().openUrl(urls);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Builds the grouping key; a null fix type, title or level is formatted as the text "null".
     */
    private String getFixTitle(SheetCheckFixDto fixDto) {
        String str = "FixType：%s，FixTitle:%s，Level：%s";
        return String.format(str, fixDto.getFixType(), fixDto.getFixTitle(), fixDto.getLevel());
    }

    /**
     * Emits one line per result, each ending in a newline.
     */
    private String getFixDetails(List<SheetCheckFixDto> fixDtos) {
        StringBuilder stringBuilder = new StringBuilder();
        for (SheetCheckFixDto fixDto : fixDtos) {
            stringBuilder.append(this.getFixDetail(fixDto)).append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Appends only the non-blank identifiers, each as name='value'; for example, sheet number A
     * and cell key B1 give "sheetNumber='A';cellKey='B1';". When all are blank the line is empty.
     * The text report shows the sheet number, while the export shows the sheet id.
     */
    private String getFixDetail(SheetCheckFixDto fixDto) {
        StringBuilder stringBuilder = new StringBuilder();
        if (StringUtil.isNotBlank(fixDto.getSheetNumber())) {
            stringBuilder.append("sheetNumber='").append(fixDto.getSheetNumber()).append("';");
        }
        if (StringUtil.isNotBlank(fixDto.getSheetName())) {
            stringBuilder.append("sheetName='").append(fixDto.getSheetName()).append("';");
        }
        if (StringUtil.isNotBlank(fixDto.getCellKey())) {
            stringBuilder.append("cellKey='").append(fixDto.getCellKey()).append("';");
        }
        if (StringUtil.isNotBlank(fixDto.getBasedataEntity())) {
            stringBuilder.append("basedataEntity='").append(fixDto.getBasedataEntity()).append("';");
        }
        if (StringUtil.isNotBlank(fixDto.getBasedataNumber())) {
            stringBuilder.append("basedataNumber='").append(fixDto.getBasedataNumber()).append("';");
        }
        return stringBuilder.toString();
    }

    /**
     * Returns twelve localized headers; their order must match the values returned by toObjects.
     */
    public String[] toHeads() {
        return new String[]{
                ResManager.loadKDString("问题类型", "SbModelCheckFixPlugin_3", "taxc-tpo", new Object[0])
                , ResManager.loadKDString("问题标题", "SbModelCheckFixPlugin_4", "taxc-tpo", new Object[0])
                , ResManager.loadKDString("问题级别", "SbModelCheckFixPlugin_5", "taxc-tpo", new Object[0])
                , ResManager.loadKDString("修复建议", "SbModelCheckFixPlugin_6", "taxc-tpo", new Object[0])
                , ResManager.loadKDString("表页id", "SbModelCheckFixPlugin_7", "taxc-tpo", new Object[0])
                , ResManager.loadKDString("表页名称", "SbModelCheckFixPlugin_8", "taxc-tpo", new Object[0])
                , ResManager.loadKDString("单元格", "SbModelCheckFixPlugin_9", "taxc-tpo", new Object[0])
                , ResManager.loadKDString("基础资料类型", "SbModelCheckFixPlugin_10", "taxc-tpo", new Object[0])
                , ResManager.loadKDString("基础资料表名", "SbModelCheckFixPlugin_11", "taxc-tpo", new Object[0])
                , ResManager.loadKDString("基础资料id", "SbModelCheckFixPlugin_12", "taxc-tpo", new Object[0])
                , ResManager.loadKDString("基础资料编码", "SbModelCheckFixPlugin_13", "taxc-tpo", new Object[0])
                , ResManager.loadKDString("备注", "SbModelCheckFixPlugin_14", "taxc-tpo", new Object[0])
        };
    }

    /**
     * Returns twelve values in header order; adding or moving a column requires the same change in
     * toHeads.
     */
    public Object[] toObjects(SheetCheckFixDto fixDto) {
        return new Object[]{
                fixDto.getFixType()
                , fixDto.getFixTitle()
                , fixDto.getLevel()
                , fixDto.getSuggestions()
                , fixDto.getSheetId()
                , fixDto.getSheetName()
                , fixDto.getCellKey()
                , fixDto.getBasedataEntity()
                , fixDto.getBasedataTable()
                , fixDto.getBasedataId()
                , fixDto.getBasedataNumber()
                , fixDto.getDescription()
        };
    }

    /**
     * Resolves sheet ids to check. Selected sheets are read from each row's "fbasedataid.id".
     * Otherwise the template id is passed to MultiTemplateBusiness. With neither, an empty list is
     * returned, which checkFix treats as "nothing selected".
     */
    private static List<Long> getSheetIds(DynamicObject template, DynamicObjectCollection sheets) {
        if (EmptyCheckUtils.isNotEmpty(sheets)) {
            return sheets.stream().map(v -> v.getLong("fbasedataid.id")).collect(Collectors.toList());
        }

        if (EmptyCheckUtils.isNotEmpty(template)) {
            return MultiTemplateBusiness.queryTemplateSheetIdsById(Long.valueOf(template.getLong("id")));
        }
        return Collections.EMPTY_LIST;
    }
}
