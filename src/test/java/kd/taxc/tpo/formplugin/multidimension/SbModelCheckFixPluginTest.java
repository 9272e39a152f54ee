/*
 * Runs the declare model check form on sheets.json with sheet 43 picked, then reads the check
 * report from the show field and, with download on, the newest temporary file as an Excel workbook
 * through POI. Each finding in the report is a block of FixType, FixTitle and Level followed by
 * key fields such as sheet number, cell key or base data number.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import host.TempFiles;
import kd.taxc.tpo.HostRun;

/** Job 4-J8: the declare model check of chosen sheets, shown and downloaded. */
class SbModelCheckFixPluginTest {

    @Test
    void findsDuplicateRowCodesAndCellsWithoutItemOrRule() throws IOException {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sbmodel_checkfix", "f7 sheets 43",
                "set cbxdownloadresult true", "click btncheckfix");
        String show = (String) host.view().getModel().getValue("show");
        // Row member H1 has a duplicated number, and cells H1#L3 and H1#L2 are reported while
        // H1#L1 is not.
        assertTrue(show.contains("FixType：BASEDATA_REPEAT，FixTitle:编码重复，Level：ERROR\nbasedataEntity='tpo_row_member';basedataNumber='H1';"), show);
        assertTrue(show.contains("cellKey='H1#L3';"), show);
        assertTrue(show.contains("cellKey='H1#L2';"), show);
        assertTrue(!show.contains("cellKey='H1#L1';"), show);
        assertTrue(show.contains("FixType：CELL_NOTREPORTITEM，FixTitle:单元格没有对应的报表项目，Level：ERROR\n"
                + "sheetNumber='SB02';sheetName='附表';cellKey='H1#L3';\n-- "), show);
        List<TempFiles.TempFile> files = TempFiles.all();
        // The last temporary file is taken as the one the check just wrote.
        TempFiles.TempFile file = files.get(files.size() - 1);
        assertTrue(file.getName().startsWith("申报模型配置检查结果"));
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(file.getBytes()))) {
            Sheet sheet = wb.getSheetAt(0);
            // getLastCellNum is one past the last index, so the header row has 12 columns;
            // getLastRowNum is zero-based, so the sheet holds five rows.
            assertEquals(12, sheet.getRow(0).getLastCellNum());
            assertEquals(4, sheet.getLastRowNum());
        }
    }

    @Test
    void nothingChosenGivesATip() {
        // Checking with no template or sheet chosen gives a tip and leaves show empty.
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sbmodel_checkfix", "click btncheckfix");
        assertEquals("请选择模板或页签。", host.messages("tip").get(0));
        assertEquals("", host.view().getModel().getValue("show"));
    }

    @Test
    void rowColMappingCheckFindsMissingMappingsEntitiesAndMismatchedTypes() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sbmodel_checkfix", "f7 sheets 43",
                "set checkrowcolmaping true", "click btncheckfix");
        String show = (String) host.view().getModel().getValue("show");
        // With row/column mapping checked, cell L1 maps to a field whose type differs from its
        // column member, L2 maps to an entity that does not exist, and L3 has no mapping.
        assertTrue(show.contains("FixTitle:行列映射的字段类型与列成员数据类型不一致:tpo_report_item,masterid，Level：ERROR\n"
                + "sheetNumber='SB02';sheetName='附表';cellKey='H1#L1';basedataEntity='tpo_col_member';"), show);
        assertTrue(show.contains("FixTitle:行列映射的实体不存在:tpo_nosuch，Level：ERROR\nsheetNumber='SB02';sheetName='附表';cellKey='H1#L2';"), show);
        assertTrue(show.contains("FixTitle:单元格没有行列映射，Level：ERROR\nsheetNumber='SB02';sheetName='附表';cellKey='H1#L3';\n-- "), show);
    }
}
