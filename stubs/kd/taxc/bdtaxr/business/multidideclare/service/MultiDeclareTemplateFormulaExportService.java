// Stand-in for the base module's MultiDeclareTemplateFormulaExportService: only what the project calls, written from its callers.
// Smallest honest formula export: one workbook sheet "formulas" with a header row and one row per
// report-item cell of the template's spread sheets: sheet name | cell ("B3") | report item | fetch
// formula (blank when the item has none). The workbook goes to the host's temporary file cache and its
// URL is returned. MultiDeclareTemplateFormulaImportService reads this shape back.
package kd.taxc.bdtaxr.business.multidideclare.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;

public class MultiDeclareTemplateFormulaExportService {

    static final String SHEET = "formulas";
    static final String[] HEADER = {"sheet", "cell", "reportitem", "formula"};

    private MultiDeclareTemplateFormulaExportService() {
    }

    /** Builds the workbook for the templates' spread JSON (id → content) and gives its download URL. */
    public static String buildFormulaExcel(Long templateId, Map<Long, String> templateContents, Map<String, FormulaVo> formulas) {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(SHEET);
            Row header = sheet.createRow(0);
            for (int i = 0; i < HEADER.length; i++) {
                header.createCell(i).setCellValue(HEADER[i]);
            }
            int rowIndex = 1;
            for (kd.taxc.bdtaxr.common.refactor.template.domain.Sheet spreadSheet : SpreadUtils.getSheetsBySheetContentTagWithDbId(templateContents)) {
                for (List<Cell> cells : spreadSheet.getRowList()) {
                    for (Cell cell : cells) {
                        String key = cell.getCellKey();
                        if (key == null || !key.contains("#")) {
                            continue;
                        }
                        FormulaVo formula = formulas == null ? null : formulas.get(key);
                        Row row = sheet.createRow(rowIndex++);
                        row.createCell(0).setCellValue(spreadSheet.getName());
                        row.createCell(1).setCellValue(SpreadUtils.convertRowColToExcelCoordinate(cell.getRow(), cell.getCol()));
                        row.createCell(2).setCellValue(key);
                        row.createCell(3).setCellValue(formula == null || formula.getFormula() == null ? "" : formula.getFormula());
                    }
                }
            }
            workbook.write(out);
            byte[] bytes = out.toByteArray();
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl("formulas_" + templateId + ".xlsx", new ByteArrayInputStream(bytes), 5000);
        } catch (IOException e) {
            throw new IllegalStateException("formula workbook of " + templateId, e);
        }
    }

    /**
     * The sheet ids formulas of the id are imported into: the sheets of a multi-dimension template, or
     * the id itself for a template or sheet (tpo_template rows); empty when the store has neither.
     */
    public static List<Long> getSheetIdList(Long templateId) {
        List<Long> result = new ArrayList<>();
        if (templateId == null) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("tpo_multi_template", "id,sheetentry.entrysheet.id",
                new QFilter[]{new QFilter("id", QCP.equals, templateId)})) {
            long sheetId = row.getLong("sheetentry.entrysheet.id");
            if (sheetId != 0L && !result.contains(sheetId)) {
                result.add(sheetId);
            }
        }
        if (result.isEmpty() && QueryServiceHelper.exists("tpo_template", templateId)) {
            result.add(templateId);
        }
        return result;
    }
}
