/*
 * Fills a bundled .xlsx template with export rows and saves the result in the temp file cache,
 * returning its download URL. createWorkbook loads a fresh template and writes one DTO per row
 * from the second row onward, using the same A to R column order that DeclareConfigExcelReader
 * reads, so exported files can be imported again. Cells holding plain integers or decimals are
 * stored as numbers and other text as strings. The reverse* methods map stored system values back
 * to the spreadsheet wording with mapping tables. Each table is built on first use and kept for
 * the life of this instance.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigConstants;
import kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigMappings;
import kd.taxc.tpo.business.multidideclare.declareconfig.export.DeclareConfigExportRowDto;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 纳税申报表配置表 Excel 导出组件
 *
 * 支持反向转换：系统格式 → 导入格式（导出时）
 */
public class DeclareConfigExcelWriter implements DeclareConfigConstants {

    private static final Log logger = LogFactory.getLog(DeclareConfigExcelWriter.class);

    /** 导出模板路径 */
    private static final String TEMPLATE_RESOURCE_PATH = "/declareconfig/DeclareConfigImportTemplate.xlsx";

    /** 数据类型映射：导出 */
    private Map<String, String> dataTypeMap;

    /** 取数规则类型映射：导出 */
    private Map<String, String> ruleTypeMap;

    /** 样式规则类型映射：导出 */
    private Map<String, String> styleTypeMap;

    /** 精度格式映射：导出 */
    private Map<String, String> colFormatMap;

    /** 懒加载映射 */
    private Map<String, String> getDataTypeMap() {
        // On the first call this builds the table from DeclareConfigMappings, and later calls on
        // the same writer reuse it. The three getters below follow the same pattern for their own
        // tables.
        if (dataTypeMap == null) {
            dataTypeMap = new DeclareConfigMappings().buildDataTypeMap();
        }
        return dataTypeMap;
    }

    private Map<String, String> getRuleTypeMap() {
        if (ruleTypeMap == null) {
            ruleTypeMap = new DeclareConfigMappings().buildRuleTypeMap();
        }
        return ruleTypeMap;
    }

    private Map<String, String> getStyleTypeMap() {
        if (styleTypeMap == null) {
            styleTypeMap = new DeclareConfigMappings().buildStyleTypeMap();
        }
        return styleTypeMap;
    }

    private Map<String, String> getColFormatMap() {
        if (colFormatMap == null) {
            colFormatMap = new DeclareConfigMappings().buildColFormatMap();
        }
        return colFormatMap;
    }

    /**
     * 写入数据到 Excel 并上传，返回下载 URL
     */
    public String writeAndUpload(List<DeclareConfigExportRowDto> exportDataList, String fileName) {
        // A new template workbook is loaded on every export, so nothing written by earlier calls
        // carries over.
        Workbook workbook = createWorkbook(exportDataList);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Writing to memory first gives the exact byte count that saveAsUrl needs.
            workbook.write(baos);
            byte[] bytes = baos.toByteArray();
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(bytes), bytes.length);
            logger.info("模板导出成功，fileName: {}", fileName);
            return url;
        } catch (Exception e) {
            logger.error("导出Excel失败", e);
            // The cause's message is appended to the text of the business exception shown to the
            // user.
            throw new KDBizException("export error: " + e.getMessage());
        } finally {
            try {
                baos.close();
                // The workbook is closed after both success and failure, and close errors are only
                // logged.
                workbook.close();
            } catch (Exception e) {
                logger.warn("关闭流失败", e);
            }
        }
    }

    /**
     * 基于导出模板创建 Workbook 并写入数据
     */
    public Workbook createWorkbook(List<DeclareConfigExportRowDto> exportDataList) {
        Workbook workbook = loadTemplateWorkbook();
        Sheet sheet = workbook.getSheetAt(0);
        // Index 1 leaves row 0, the template header, unchanged; the reader also starts at index 1.
        int rowIndex = 1;
        for (DeclareConfigExportRowDto dto : exportDataList) {
            // Existing template rows are reused and missing ones are created. Template rows below
            // the last DTO are left as they were.
            Row row = sheet.getRow(rowIndex);
            if (row == null) {
                row = sheet.createRow(rowIndex);
            }
            writeRowData(row, dto);
            rowIndex++;
        }
        return workbook;
    }

    /**
     * 加载模板 Workbook
     */
    private Workbook loadTemplateWorkbook() {
        // try-with-resources closes the classpath stream after WorkbookFactory has read it,
        // whether or not parsing succeeds.
        try (InputStream ins = DeclareConfigExcelWriter.class.getResourceAsStream(TEMPLATE_RESOURCE_PATH)) {
            Workbook workbook = WorkbookFactory.create(ins);
            logger.info("已加载导出模板: {}", TEMPLATE_RESOURCE_PATH);
            return workbook;
        } catch (Exception e) {
            logger.warn("加载导出模板失败，将使用空白 Workbook", e);
            // Any load failure, such as a missing resource, ends the export with a KDBizException,
            // so callers never get a workbook without the template.
            throw new KDBizException("loadTemplate error: " + e.getMessage());
        }
    }

    /**
     * 写入行数据到 Excel 行 — 列顺序与导入模板完全一致
     */
    private void writeRowData(Row row, DeclareConfigExportRowDto dto) {
        // Indexes 0 to 17 match the reader's column positions exactly; shifting any of them would
        // put values under the wrong header on re-import.
        setCellValue(row, 0, dto.getSheetNumber());
        setCellValue(row, 1, dto.getExcelIndex());
        setCellValue(row, 2, dto.getParentRowNumber());
        setCellValue(row, 3, dto.getRowNumber());
        setCellValue(row, 4, dto.getRowName());
        setCellValue(row, 5, dto.getParentColNumber());
        setCellValue(row, 6, dto.getColNumber());
        setCellValue(row, 7, dto.getColName());
        setCellValue(row, 8, dto.getColType());
        setCellValue(row, 9, dto.getColFormat());
        // Null and 0 are both written as an empty text cell. The reader reads that back as null,
        // because the cell is not numeric.
        setCellValue(row, 10, (dto.getColMaxLength() != null && dto.getColMaxLength() != 0) ? dto.getColMaxLength().toString() : "");
        setCellValue(row, 11, dto.getColDefaultValue());
        setCellValue(row, 12, dto.getFetchNumber());
        setCellValue(row, 13, dto.getFetchType());
        setCellValue(row, 14, dto.getFetchContent());
        setCellValue(row, 15, dto.getStyleNumber());
        setCellValue(row, 16, dto.getStyleType());
        setCellValue(row, 17, dto.getStyleContent());
    }

    private void setCellValue(Row row, int columnIndex, String value) {
        // createCell is called for every column, so each of the 18 cells is set on each exported
        // row.
        Cell cell = row.createCell(columnIndex);
        if (value == null || value.isEmpty()) {
            cell.setCellValue("");
            return;
        }
        try {
            // 尝试解析为数字
            if (value.matches("0|-?[1-9]\\d*")) {
                // Values too large for a long make parseLong throw, and the catch below stores
                // them as text instead.
                cell.setCellValue(Long.parseLong(value));
            } else if (value.matches("-?\\d+\\.\\d+")) {
                cell.setCellValue(Double.parseDouble(value));
            } else {
                cell.setCellValue(value);
            }
        } catch (NumberFormatException e) {
            cell.setCellValue(value);
        }
    }

    // ==================== 反向转换方法 ====================

    /**
     * 数据类型系统值 → 导入 Excel 值
     */
    public String reverseDataType(String systemValue) {
        // Null or empty input gives "" instead of null.
        if (StringUtils.isEmpty(systemValue)) {
            return "";
        }
        // The scan looks up keys by value. If several keys share the value, the first one in the
        // map's iteration order is returned.
        for (Map.Entry<String, String> entry : getDataTypeMap().entrySet()) {
            if (entry.getValue().equals(systemValue)) {
                return entry.getKey();
            }
        }
        // Values with no entry in the table are passed through unchanged, so unknown codes still
        // reach the file.
        return systemValue;
    }

    /**
     * 取数规则类型系统值 → 导入 Excel 值
     */
    public String reverseRuleType(String systemValue) {
        // Same empty and pass-through rules as reverseDataType, applied to the fetch rule type
        // table.
        if (StringUtils.isEmpty(systemValue)) {
            return "";
        }
        for (Map.Entry<String, String> entry : getRuleTypeMap().entrySet()) {
            if (entry.getValue().equals(systemValue)) {
                return entry.getKey();
            }
        }
        return systemValue;
    }

    /**
     * 样式规则类型系统值 → 导入 Excel 值
     */
    public String reverseStyleType(String systemValue) {
        // Same lookup rules, applied to the style rule type table.
        if (StringUtils.isEmpty(systemValue)) {
            return "";
        }
        for (Map.Entry<String, String> entry : getStyleTypeMap().entrySet()) {
            if (entry.getValue().equals(systemValue)) {
                return entry.getKey();
            }
        }
        return systemValue;
    }

    /**
     * 精度格式系统值 → 导入 Excel 值
     */
    public String reverseFormat(String systemValue) {
        // Same lookup rules, applied to the precision format table. Unmatched formats are written
        // as stored.
        if (StringUtils.isEmpty(systemValue)) {
            return "";
        }
        for (Map.Entry<String, String> entry : getColFormatMap().entrySet()) {
            if (entry.getValue().equals(systemValue)) {
                return entry.getKey();
            }
        }
        return systemValue;
    }
}
