/*
 * Exercises the declare-config setting form. An Excel upload followed by importconfig creates
 * column and row members, report items, sheet cells and fetch rules; exportconfig writes them back
 * in the import layout, and clearconfig removes them. Most tests start from imported(), which
 * loads examples/sheets-import.xlsx against sheets.json and then runs more commands on the same
 * host. That is why later success messages are read at index 1. Results are checked with the query
 * and data service helpers rather than through the form.
 */
package kd.taxc.tpo.formplugin.multidimension.declareconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import host.TempFiles;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Jobs 4-J10..J12: declare config imported from an Excel file, exported, cleared. */
class DeclareConfigSettingPluginTest {

    private static HostRun imported() {
        return new HostRun().data("sheets.json").run("open tpo_declareconfig_setting",
                "upload attachmentpanelap examples/sheets-import.xlsx", "op importconfig");
    }

    @Test
    void importBuildsMembersItemsCellsAndRules() {
        HostRun host = imported();
        assertEquals("生成数据成功！", host.messages("success").get(0));
        DynamicObject col = QueryServiceHelper.queryOne("tpo_col_member", "datatype,format,maxlength,defaultvalue",
                new QFilter("number", "=", "C1").toArray());
        // Datatype, format, max length and default value are joined into one string so that all
        // four imported column settings are checked in a single comparison.
        assertEquals("decimal #0.00 20 0", col.getString("datatype") + " " + col.getString("format") + " "
                + col.getInt("maxlength") + " " + col.getString("defaultvalue"));
        DynamicObject r2 = QueryServiceHelper.queryOne("tpo_row_member", "level,parent.number,parent.isleaf",
                new QFilter("number", "=", "R2").toArray());
        // R2 sits at level 1 under row A, and A is no longer flagged as a leaf once R2 hangs under
        // it.
        assertEquals("1 A false", r2.getInt("level") + " " + r2.getString("parent.number") + " " + r2.getBoolean("parent.isleaf"));
        DynamicObject sheet = BusinessDataServiceHelper.loadSingle(42L, "tpo_sheet");
        // The sheet's content_tag JSON must carry the imported number format for the cell stored
        // under keys 3 and 2.
        assertTrue(sheet.getString("content_tag").contains("\"3\":{\"2\":{\"style\":{\"formatter\":\"#,##0.00\""));
        // One import leaves exactly two entry rows on sheet 42.
        assertEquals(2, sheet.getDynamicObjectCollection("entryentity").size());
        // C4 in the second row's rule is the first row's cell: it becomes a report-item reference
        DynamicObjectCollection rules = QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem.number,formula.formula",
                new QFilter("template", "=", 42L).toArray());
        // D4 in the first rule is kept as typed, whereas C4 in the second rule is rewritten to the
        // report-item reference {Q[R1#C1]}.
        assertEquals("R1#C1=D4+1 R2#C1={Q[R1#C1]}*2", rules.get(0).getString("reportitem.number") + "=" + rules.get(0).getString("formula.formula")
                + " " + rules.get(1).getString("reportitem.number") + "=" + rules.get(1).getString("formula.formula"));
        // The cell whose rule holds the reference, R2#C1, gets celltype "1" in its style rule.
        assertEquals("1", QueryServiceHelper.queryOne("tpo_template_rule_style", "formula.celltype",
                new QFilter("reportitem.number", "=", "R2#C1").toArray()).getString("formula.celltype"));
    }

    @Test
    void importWithoutFileAndExportWithoutSheetAreRefused() {
        // Each of the three operations, run with no file and no chosen sheet, raises one error.
        // Only the first two messages are pinned; the clear refusal is only counted.
        HostRun host = new HostRun().data("sheets.json").run("open tpo_declareconfig_setting", "op importconfig", "op exportconfig", "op clearconfig");
        assertEquals(3, host.messages("error").size());
        assertEquals("请选择要导入的文件！", host.messages("error").get(0));
        assertEquals("请先选择模板或页签", host.messages("error").get(1));
    }

    @Test
    void exportWritesTheImportFormatBack() throws IOException {
        // Export fills a template workbook read from the class path, so the test is skipped rather
        // than failed when that resource is absent.
        Assumptions.assumeTrue(getClass().getResource("/declareconfig/DeclareConfigImportTemplate.xlsx") != null,
                "src/main/resources is not on this class path");
        HostRun host = imported().run("f7 sheets 42", "op exportconfig");
        // The message is read at index 1 because the import's success message comes first.
        assertEquals("导出成功！", host.messages("success").get(1));
        List<TempFiles.TempFile> files = TempFiles.all();
        TempFiles.TempFile file = files.get(files.size() - 1);
        assertTrue(file.getName().startsWith("SB01_"));
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(file.getBytes()))) {
            // Row index 2 is the third row of the exported sheet. Eighteen columns are read, and
            // the text is cut just after the input-type column, so any later columns are ignored.
            Row row = wb.getSheetAt(0).getRow(2);
            StringBuilder text = new StringBuilder();
            DataFormatter format = new DataFormatter();
            for (int i = 0; i < 18; i++) {
                text.append(format.formatCellValue(row.getCell(i))).append('|');
            }
            // The reference rule is exported as C4*2, the form it had in the import file, rather
            // than as the stored {Q[R1#C1]}*2.
            assertEquals("SB01|C5|A|R2|其中：销售||C1|本期|小数|精确2位|20|0||数值|C4*2||输入框|", text.substring(0, text.lastIndexOf("输入框|") + 4));
        }
    }

    @Test
    void clearRemovesWhatTheImportMadeForTheSheet() {
        // Clearing needs sheet 42 chosen in clearsheets plus a creator. Creator 1 here removes the
        // import's records, while the last test shows that creator 2 removes nothing.
        HostRun host = imported().run("f7 clearsheets 42", "f7 creator 1", "op clearconfig");
        assertEquals("清空数据成功！", host.messages("success").get(1));
        // No report item coded with an R prefix is left.
        assertTrue(QueryServiceHelper.query("tpo_report_item", "id", new QFilter("number", "like", "R%").toArray()).isEmpty());
        // Among model 900's row members other than H1, the first one left is the parent A.
        assertEquals("A", QueryServiceHelper.query("tpo_row_member", "number", new QFilter("model", "=", 900L).and("number", "!=", "H1").toArray()).get(0).getString("number"));
        DynamicObject sheet = BusinessDataServiceHelper.loadSingle(42L, "tpo_sheet");
        assertTrue(sheet.getDynamicObjectCollection("entryentity").isEmpty());
        // No ${ placeholder remains in the sheet content after clearing.
        assertTrue(!sheet.getString("content_tag").contains("${"));
        // The fetch rule with formula D4+1 that the import made is deleted as well.
        assertTrue(QueryServiceHelper.query("tpo_rule_fetch", "id", new QFilter("formula", "=", "D4+1").toArray()).isEmpty());
    }
    @Test
    void reimportReplacesTheSheetsEntriesAndRulesAndAppendParentPrefixesCodes() {
        // Reimporting with appendparent set prefixes a child row code with its parent code and an
        // underscore. For example, R2 under A becomes A_R2, and its item becomes A_R2#C1.
        HostRun host = imported().run("set appendparent true", "op importconfig");
        assertEquals(2, host.messages("success").size());
        // Entries and rules both stay at two, so the second import replaced the first one's rows
        // instead of adding to them.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(42L, "tpo_sheet").getDynamicObjectCollection("entryentity").size());
        assertEquals("A_R2#C1", QueryServiceHelper.queryOne("tpo_report_item", "number",
                new QFilter("row.number", "=", "A_R2").toArray()).getString("number"));
        assertEquals(2, QueryServiceHelper.query("tpo_template_rule_fetch", "id", new QFilter("template", "=", 42L).toArray()).size());
    }

    @Test
    void unknownSheetCodeStopsTheImportBeforeAnyMember() throws IOException {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_declareconfig_setting");
        // The workbook is built in memory: a single row at index 1 names sheet code SB99, which
        // has no sheet in the loaded data. Its bytes are uploaded straight to the attachment
        // panel.
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Row row = wb.createSheet().createRow(1);
            String[] cells = {"SB99", "C4", "", "R1", "收入", "", "C1", "本期"};
            for (int i = 0; i < cells.length; i++) {
                row.createCell(i).setCellValue(cells[i]);
            }
            wb.write(out);
            host.runtime().upload(host.view(), "attachmentpanelap", "sb99.xlsx", out.toByteArray());
        }
        assertTrue(host.fails("op importconfig").contains("页签编码[SB99]不存在，请先创建页签"));
        // R1 must not exist afterwards, which shows the sheet code is checked before any row
        // member is written.
        assertTrue(QueryServiceHelper.query("tpo_row_member", "id", new QFilter("number", "=", "R1").toArray()).isEmpty());
    }

    @Test
    void clearByAnotherCreatorRemovesNothing() {
        HostRun host = imported().run("f7 clearsheets 42", "f7 creator 2", "op clearconfig");
        assertEquals("清空数据成功！", host.messages("success").get(1));
        // Both R-coded report items survive, because creator 2 does not match the records the
        // import made.
        assertEquals(2, QueryServiceHelper.query("tpo_report_item", "id", new QFilter("number", "like", "R%").toArray()).size());
    }
}
