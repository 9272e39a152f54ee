/*
 * Reads a declaration configuration spreadsheet from the temp file cache into import row objects.
 * readExcelData asks getWorkbook(String) for a workbook. That method parses the file URL's query
 * for the cache key and id, downloads the content, and hands the stream to
 * getWorkbook(InputStream). readExcelData then reads the first sheet from its second row onward,
 * one DTO per row, with columns A to R mapped by position. Cell values go through the two cell
 * helpers, which turn missing or unreadable cells into "" or null instead of failing.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.excel;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigConstants;
import kd.taxc.tpo.business.multidideclare.declareconfig.imports.DeclareConfigImportRowDto;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 纳税申报表配置表 Excel 读取组件
 */
public class DeclareConfigExcelReader implements DeclareConfigConstants {

    private static final Log logger = LogFactory.getLog(DeclareConfigExcelReader.class);

    /**
     * 从 Excel 模板文件中读取数据
     */
    public List<DeclareConfigImportRowDto> readExcelData(String excelFileURL) {
        // Rows are added only when they have a sheet number, so this list may be empty even when
        // the sheet has rows.
        List<DeclareConfigImportRowDto> resultList = new ArrayList<>();
        // Any failure in download or parsing, including non-Excel content, shows up here only as
        // null.
        Workbook workbook = getWorkbook(excelFileURL);
        if (workbook == null) {
            throw new KDBizException(ResManager.loadKDString("读取Excel文件失败，请检查文件是否已正确上传",
                    "DeclareConfigExcelReader_1", "taxc-tpo", new Object[0]));
        }

        // Any exception raised while reading rows is logged and replaced by a single generic
        // KDBizException.
        try {
            // 获得第一个Sheet的工作表
            Sheet sheet = workbook.getSheetAt(0);

            // 从第二行开始遍历行（第一行是表头）
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                // getRow gives null for rows that were never written inside the used range, so
                // such gaps are skipped.
                Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }

                // 解析每一行的数据
                DeclareConfigImportRowDto dto = new DeclareConfigImportRowDto();

                // A列 报表编号
                dto.setSheetNumber(getCellStringValue(row.getCell(0)));
                // B列 索引(excel列)
                dto.setExcelIndex(getCellStringValue(row.getCell(1)));
                // C列 父级行号
                dto.setParentRowNumber(getCellStringValue(row.getCell(2)));
                // D列 行次
                dto.setRowNumber(getCellStringValue(row.getCell(3)));
                // E列 行次名称
                dto.setRowName(getCellStringValue(row.getCell(4)));
                // F列 父级列号
                dto.setParentColNumber(getCellStringValue(row.getCell(5)));
                // G列 列次
                dto.setColNumber(getCellStringValue(row.getCell(6)));
                // H列 列次名称
                dto.setColName(getCellStringValue(row.getCell(7)));
                // I列 数据类型
                dto.setColType(getCellStringValue(row.getCell(8)));
                // J列 精度格式
                dto.setColFormat(getCellStringValue(row.getCell(9)));
                // K列 最大长度
                dto.setColMaxLength(getCellIntValue(row.getCell(10)));
                // L列 默认值
                dto.setColDefaultValue(getCellStringValue(row.getCell(11)));
                // M列 取数规则序号
                dto.setFetchNumber(getCellStringValue(row.getCell(12)));
                // N列 取数规则类型
                dto.setFetchType(getCellStringValue(row.getCell(13)));
                // O列 取数规则内容
                dto.setFetchContent(getCellStringValue(row.getCell(14)));
                // P列 样式规则序号
                dto.setStyleNumber(getCellStringValue(row.getCell(15)));
                // Q列 样式规则类型
                dto.setStyleType(getCellStringValue(row.getCell(16)));
                // R列 样式规则内容
                dto.setStyleContent(getCellStringValue(row.getCell(17)));

                // 跳过报表编号为空的行
                if (StringUtils.isNotEmpty(dto.getSheetNumber())) {
                    // Blank or non-text, non-number A cells become "", so those rows are dropped
                    // here.
                    resultList.add(dto);
                }
            }
        } catch (Exception e) {
            logger.error("读取Excel异常", e);
            throw new KDBizException(ResManager.loadKDString("读取Excel文件失败",
                    "DeclareConfigExcelReader_0", "taxc-tpo", new Object[0]));
        } finally {
            try {
                // Runs after both normal and failed reads, so the workbook is released either way;
                // a failure to close is only logged.
                workbook.close();
            } catch (Exception e) {
                logger.warn("关闭Workbook失败", e);
            }
        }

        return resultList;
    }

    /**
     * Never returns null: a missing cell, an unsupported type or a read error all give "".
     */
    private String getCellStringValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        try {
            // Only STRING and NUMERIC cells are read; FORMULA, BOOLEAN, BLANK and ERROR cells fall
            // to the default and give "", even when a formula holds a cached value.
            switch (cell.getCellType()) {
                case STRING:
                    return cell.getStringCellValue();
                case NUMERIC:
                    // Trailing zeros are stripped, so whole numbers stored as doubles read without
                    // ".0": 12.0 gives "12", and 3.7 gives "3.7".
                    return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
                default:
                    return "";
            }
        } catch (Exception e) {
            // The row and column indexes are logged so a bad cell can be found, and the row is
            // still imported with "" in that field.
            logger.warn("解析单元格字符串失败，行={}, 列={}", cell.getRowIndex(), cell.getColumnIndex(), e);
            return "";
        }
    }

    /**
     * Gives null for a missing cell, a non-numeric cell (including text such as "12") or a read
     * error.
     */
    private Integer getCellIntValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        try {
            if (cell.getCellType() == CellType.NUMERIC) {
                // The narrowing cast truncates toward zero, so 12.9 gives 12 and -3.7 gives -3.
                // Values beyond the int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
                return (int) cell.getNumericCellValue();
            }
            return null;
        } catch (Exception e) {
            logger.warn("解析单元格整数失败，行={}, 列={}", cell.getRowIndex(), cell.getColumnIndex(), e);
            return null;
        }
    }

    /**
     * 下载excel文件
     */
    public static Workbook getWorkbook(String fileUrl) {
        // The cast needs the common cache's temp file cache to be a TempFileCacheDownloadable,
        // which is what offers get by key and id.
        TempFileCacheDownloadable download = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                .getTempFileCache();
        InputStream inputStream = null;
        Workbook workbook = null;
        try {
            // A URL with no query makes getQuery return null, and the following split then throws;
            // the catch below turns that into a null result.
            String query = new URL(fileUrl).getQuery();
            String[] fileParam = query.split("&");
            Map<String, String> paramMap = new HashMap<>(16);
            for (String param : fileParam) {
                String[] par = param.split("=");
                // Only exact key=value pairs are kept: "flag" and "a=b=c" are dropped, a repeated
                // key keeps its last value, and values are not URL-decoded.
                if (!ObjectUtils.isEmpty(par) && par.length == 2) {
                    paramMap.put(par[0], par[1]);
                }
            }
            // The file is found by the configKey and id query parameters. If either is absent,
            // null is passed to the cache lookup.
            TempFileCacheDownloadable.Content content = download.get(paramMap.get("configKey"), paramMap.get("id"));
            inputStream = content.getInputStream();
            workbook = getWorkbook(inputStream);
        } catch (Exception e) {
            // The KDBizException from the stream overload is caught here as well, so callers never
            // see its message and get only null.
            logger.error("loadTextFileString error", e);
        } finally {
            if (inputStream != null) {
                try {
                    // The stream can be closed once the workbook exists, because
                    // WorkbookFactory.create reads what it needs before returning.
                    inputStream.close();
                } catch (IOException e) {
                    logger.warn("关闭inputStream失败", e);
                }
            }
        }
        return workbook;
    }

    public static Workbook getWorkbook(InputStream inputStream) {
        try {
            // WorkbookFactory picks the .xls or .xlsx format from the stream content, not from a
            // file name. Any parse failure is reported as "please upload an Excel file".
            return WorkbookFactory.create(inputStream);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel格式文件。",
                    "DeclareConfigExcelReader_2", "taxc-tpo", new Object[0]));
        }
    }
}
