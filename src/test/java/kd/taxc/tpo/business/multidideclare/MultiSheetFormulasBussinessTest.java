/*
 * Round-trips the fetch rules of sheet 43 through an Excel workbook. buildFormulaExcel writes the
 * rules and returns a temp-file url. The edited helper changes the first data row with Apache POI
 * and stores the workbook again. buildExeclFlagToFormula then reads it back into
 * tpo_template_rule_fetch. An unknown sheet name in the file stops the import.
 */
package kd.taxc.tpo.business.multidideclare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import host.TempFiles;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 4-J13: a sheet's fetch rules out to a workbook, and changed formulas back in. */
class MultiSheetFormulasBussinessTest {

    /** The exported workbook of sheet 43 with the formula of each row replaced, or its sheet name. */
    private static String edited(String formula, String sheetName) throws IOException {
        String url = MultiSheetFormulasBussiness.buildFormulaExcel(43L);
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(TempFiles.get(url).getBytes()));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Row 1 is the first row after the header; its four columns read sheet name, B3,
            // report item H1#L1 and the current formula 1.
            Row row = wb.getSheetAt(0).getRow(1);
            assertEquals("附表 B3 H1#L1 1", String.join(" ", new DataFormatter().formatCellValue(row.getCell(0)),
                    row.getCell(1).getStringCellValue(), row.getCell(2).getStringCellValue(), row.getCell(3).getStringCellValue()));
            // Only the sheet-name and formula columns are overwritten; the cell and item columns
            // stay as exported.
            row.getCell(0).setCellValue(sheetName);
            row.getCell(3).setCellValue(formula);
            wb.write(out);
            return TempFiles.put("formulas.xlsx", out.toByteArray(), 60);
        }
    }

    @Test
    void changedFormulaBecomesTheCellsFetchRule() throws IOException {
        new HostRun().data("sheets.json");
        // After the import, the rule of template 43 for report item 501 holds formula 5.
        MultiSheetFormulasBussiness.buildExeclFlagToFormula(edited("5", "附表"), Collections.singletonList(43L));
        assertEquals("5", QueryServiceHelper.queryOne("tpo_template_rule_fetch", "formula.formula",
                new QFilter("template", "=", 43L).and("reportitem", "=", 501L).toArray()).getString("formula.formula"));
    }

    @Test
    void unknownSheetNameIsRefused() throws IOException {
        new HostRun().data("sheets.json");
        // An unknown sheet name makes the import throw a KDBizException asking for a sheet name
        // that matches an existing one.
        String url = edited("5", "别的表");
        KDBizException e = assertThrows(KDBizException.class,
                () -> MultiSheetFormulasBussiness.buildExeclFlagToFormula(url, Collections.singletonList(43L)));
        assertEquals("导入文件页签名需要与系统已有页签名一致。", e.getMessage());
    }
}
