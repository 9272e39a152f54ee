// Stand-in for the base module's MultiDeclareTemplateFormulaImportService: only what the project calls, written from its callers.
// Smallest honest formula import: reads back the shape MultiDeclareTemplateFormulaExportService writes
// (first workbook sheet; header row; rows sheet name | cell "B3" | report item | formula), matches each
// row to a report-item cell of the template's spread sheets by sheet name and cell position (the
// report-item column is informative only), and writes each imported formula as a new fetch rule
// (tpo_rule_fetch {model, name, formula, creator, createtime, entryentity {reportitem}}) linked to its
// sheet and report item (tpo_template_rule_fetch {template, reportitem, formula, model}), replacing that
// cell's previous link. The formula text is taken as written.
package kd.taxc.bdtaxr.business.multidideclare.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class MultiDeclareTemplateFormulaImportService {

    private MultiDeclareTemplateFormulaImportService() {
    }

    /** The workbook behind a URL of the host's temporary file cache, or a local file path. */
    public static Workbook getWorkbook(String url) {
        try (InputStream in = open(url)) {
            return WorkbookFactory.create(in);
        } catch (IOException e) {
            throw new IllegalStateException("workbook " + url, e);
        }
    }

    /** "<sheet>#<row>#<col>" (zero-based) → formula of every data row; rows without a formula are skipped when skipBlank. */
    public static Map<String, String> convertExeclDataToMap(Workbook workbook, boolean skipBlank) {
        Map<String, String> result = new LinkedHashMap<>();
        if (workbook == null || workbook.getNumberOfSheets() == 0) {
            return result;
        }
        DataFormatter formatter = new DataFormatter();
        org.apache.poi.ss.usermodel.Sheet sheet = workbook.getSheetAt(0);
        for (Row row : sheet) {
            if (row.getRowNum() == 0) {
                continue;
            }
            String sheetName = formatter.formatCellValue(row.getCell(0)).trim();
            int[] position = position(formatter.formatCellValue(row.getCell(1)).trim());
            String formula = formatter.formatCellValue(row.getCell(3));
            if (sheetName.isEmpty() || position == null || (skipBlank && formula.trim().isEmpty())) {
                continue;
            }
            result.put(sheetName + "#" + position[0] + "#" + position[1], formula);
        }
        return result;
    }

    /** "<sheet>#<row>#<col>" → report-item key of every report-item cell of the sheets. */
    public static Map<String, String> getSheetReportXY(List<Sheet> sheets) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Sheet sheet : sheets) {
            for (List<Cell> row : sheet.getRowList()) {
                for (Cell cell : row) {
                    if (cell.getCellKey() != null && cell.getCellKey().contains("#")) {
                        result.put(sheet.getName() + "#" + cell.getRow() + "#" + cell.getCol(), cell.getCellKey());
                    }
                }
            }
        }
        return result;
    }

    /** The imported formulas of the positions that are report-item cells. */
    public static Map<String, String> getUpdateFormulaMapForCellToReport(Map<String, String> excelData, Map<String, String> sheetReportXY) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : excelData.entrySet()) {
            if (sheetReportXY.containsKey(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** report-item key → formula to write, one per imported position. */
    public static Map<String, MultiTemplateFormulaDto> convertExeclFlagToFormula(Map<String, String> cellFormulas, Map<String, String> sheetReportXY) {
        Map<String, MultiTemplateFormulaDto> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : cellFormulas.entrySet()) {
            String reportItem = sheetReportXY.get(entry.getKey());
            if (reportItem != null) {
                MultiTemplateFormulaDto dto = new MultiTemplateFormulaDto();
                dto.setFormula(entry.getValue());
                dto.setName(entry.getValue());
                result.put(reportItem, dto);
            }
        }
        return result;
    }

    /** report-item key → formula text ("" when blank) of the stored fetch rules. */
    public static Map<String, String> getSheetReportFormulaMap(Map<String, FormulaVo> formulas) {
        Map<String, String> result = new LinkedHashMap<>();
        if (formulas != null) {
            for (Map.Entry<String, FormulaVo> entry : formulas.entrySet()) {
                String formula = entry.getValue() == null ? null : entry.getValue().getFormula();
                result.put(entry.getKey(), formula == null ? "" : formula);
            }
        }
        return result;
    }

    /** report-item key → database id of the first sheet holding it. */
    public static Map<String, Long> getSheetReportXYAndSheetIdMap(List<Sheet> sheets) {
        Map<String, Long> result = new LinkedHashMap<>();
        for (Sheet sheet : sheets) {
            for (List<Cell> row : sheet.getRowList()) {
                for (Cell cell : row) {
                    if (cell.getCellKey() != null && cell.getCellKey().contains("#") && !result.containsKey(cell.getCellKey())) {
                        result.put(cell.getCellKey(), sheet.getDbId());
                    }
                }
            }
        }
        return result;
    }

    /** Writes each formula as a new fetch rule linked to its sheet (one of sheetIds) and report item. */
    public static void imPortFormulasByExeclData(Map<String, MultiTemplateFormulaDto> formulas, List<Long> sheetIds, Map<String, Long> reportItemSheets) {
        long userId = RequestContext.get().getCurrUserId();
        for (Map.Entry<String, MultiTemplateFormulaDto> entry : formulas.entrySet()) {
            Long sheetId = reportItemSheets.get(entry.getKey());
            if (sheetId == null || sheetIds == null || !sheetIds.contains(sheetId) || entry.getValue() == null) {
                continue;
            }
            DynamicObject sheet = QueryServiceHelper.queryOne("tpo_template", "id,model.id", new QFilter[]{new QFilter("id", QCP.equals, sheetId)});
            long modelId = sheet == null ? 0L : sheet.getLong("model.id");
            QFilter itemFilter = new QFilter("number", QCP.equals, entry.getKey());
            if (modelId != 0L) {
                itemFilter.and(new QFilter("model", QCP.equals, modelId));
            }
            DynamicObject item = QueryServiceHelper.queryOne("tpo_report_item", "id", new QFilter[]{itemFilter});
            if (item == null) {
                continue;
            }
            long itemId = item.getLong("id");
            String formula = entry.getValue().getFormula();

            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("tpo_rule_fetch");
            long ruleId = DBUtils.getLongId("t_tpo_rule_fetch");
            rule.set("id", ruleId);
            rule.set("model", modelId == 0L ? null : modelId);
            rule.set("name", formula);
            rule.set("formula", formula);
            rule.set("creator", userId);
            rule.set("createtime", new Date());
            rule.getDynamicObjectCollection("entryentity").addNew().set("reportitem", itemId);
            SaveServiceHelper.save(new DynamicObject[]{rule});

            DeleteServiceHelper.delete("tpo_template_rule_fetch", new QFilter[]{new QFilter("template", QCP.equals, sheetId),
                    new QFilter("reportitem", QCP.equals, itemId)});
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("tpo_template_rule_fetch");
            link.set("template", sheetId);
            link.set("reportitem", itemId);
            link.set("formula", ruleId);
            link.set("model", modelId == 0L ? null : modelId);
            SaveServiceHelper.save(new DynamicObject[]{link});
        }
    }

    private static InputStream open(String url) throws IOException {
        File file = new File(url);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        if (in == null) {
            throw new IOException("no file at " + url);
        }
        return in;
    }

    /** "B3" → {2, 1} (zero-based row, column), or null. */
    private static int[] position(String coordinate) {
        int i = 0;
        int col = 0;
        String text = coordinate.toUpperCase();
        while (i < text.length() && text.charAt(i) >= 'A' && text.charAt(i) <= 'Z') {
            col = col * 26 + (text.charAt(i) - 'A' + 1);
            i++;
        }
        if (i == 0 || i == text.length()) {
            return null;
        }
        try {
            int row = Integer.parseInt(text.substring(i));
            return row < 1 ? null : new int[]{row - 1, col - 1};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
