/*
 * Tests how MultiDiTemplateHelper and MultiDataService handle template 5001 from the spread.json
 * data set. The helpers find the template valid for a period and parse its sheet into cells, with
 * locking, row and column member names, hidden rows and columns, and the show-item map. They also
 * build a typed structure, pick column types by the period's version and by dynamic rows, keep
 * merges made in the designer, and check typed cell values. Each test starts a fresh HostRun with
 * the data set before calling the helpers. The request helper builds the GetTemplateVo that
 * parseTemplate reads, and b2 reads one fixed cell from the parsed result.
 */
package kd.taxc.tpo.business.multidideclare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;
import kd.taxc.tpo.HostRun;
import kd.taxc.bdtaxr.common.vo.TemplateBuildOptions;

/** Jobs 1-J5 and 1-J7: template 5001 (sds, B2 = R2#C1) resolved, parsed and typed for a declaration. */
class MultiDiTemplateHelperTest {

    /**
     * Parses a day text with DynamicObject.toDate; every period bound in these tests is built this
     * way.
     */
    private static Date day(String text) {
        return DynamicObject.toDate(text);
    }

    /**
     * Builds a request for template 5001 of the given type, with a response that holds an empty
     * FormulaCollectionVo; the tests set hidden columns, hidden rows or dynamic rows on the
     * returned vo before parsing it.
     */
    private static GetTemplateVo request(String type) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setTemplateId(5001L);
        request.setTemplateType(type);
        GetTemplateVo vo = new GetTemplateVo();
        vo.setRequestModel(request);
        DeclareResponseModel response = new DeclareResponseModel();
        response.setAllFormulas(new kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo());
        vo.setResponseModel(response);
        return vo;
    }

    /**
     * The zero-based indexes sheet 0, row 1, cell 1 pick the cell the class comment calls B2,
     * whose key is R2#C1.
     */
    private static Cell b2(TemplateVo vo) {
        return vo.getTemplate().get(0).getRowList().get(1).get(1);
    }

    @Test
    void findsTheTemplateOfThePeriodAndParsesIt() {
        new HostRun().data("spread.json");
        // Org 100, type sds and the test's one-month period resolve to template 5001, whose number
        // is T002.
        TemplateVo base = MultiDiTemplateHelper.getBaseTemplate(100L, "sds", "1", day("2024-03-01"), day("2024-03-31"));
        assertEquals(Long.valueOf(5001L), base.getTemplateId());
        assertEquals("T002", base.getTemplateNumber());
        TemplateVo parsed = MultiDiTemplateHelper.parseTemplate(request("sds"));
        Cell a1 = parsed.getTemplate().get(0).getRowList().get(0).get(0);
        // A1 counts as locked when it has no style at all, or when its style's locked flag is
        // TRUE.
        assertEquals(Boolean.TRUE, a1.getStyle() == null ? Boolean.TRUE : a1.getStyle().getLocked());
        // B2 is a dimension cell carrying its row and column member names, its back colour comes
        // out null, and it is the only show item, mapped to "1".
        assertTrue(b2(parsed).isDimensionCell());
        assertEquals("成本", b2(parsed).getRowName());
        assertEquals("本期", b2(parsed).getColumnName());
        assertNull(b2(parsed).getStyle().getBackColor());
        assertEquals(Collections.singletonMap("R2#C1", "1"), parsed.getShowItems());
    }

    @Test
    void missingTemplatesAndHiddenRowsAndColumns() {
        new HostRun().data("spread.json");
        // Type zzs has no template in the period, so a KDBizException with the no-template message
        // is expected, while an unknown number, T404, gives a plain RuntimeException.
        KDBizException none = assertThrows(KDBizException.class,
                () -> MultiDiTemplateHelper.getBaseTemplate(100L, "zzs", "1", day("2024-03-01"), day("2024-03-31")));
        assertEquals("当前期间查无可用报表模板。", none.getMessage());
        assertEquals("No template Data!", assertThrows(RuntimeException.class,
                () -> MultiDiTemplateHelper.getBaseTemplateByNumber(100L, "T404")).getMessage());
        GetTemplateVo hiding = request("sds");
        // Hiding column C1 marks the second cell of the first row hidden and leaves no show items,
        // because B2 lies in that column.
        hiding.getHideCols().add("C1");
        TemplateVo parsed = MultiDiTemplateHelper.parseTemplate(hiding);
        assertTrue(parsed.getTemplate().get(0).getRowList().get(0).get(1).isHide());
        assertTrue(parsed.getShowItems().isEmpty());
        GetTemplateVo byRow = request("sds");
        // Hidden rows are keyed by sheet name, and row number 1 hides the row at index 1, the B2
        // row.
        byRow.getHideRowByRowNum().put("Sheet1", Collections.singletonList(1));
        assertTrue(MultiDiTemplateHelper.parseTemplate(byRow).getTemplate().get(0).getRowList().get(1).get(0).isHide());
    }

    @Test
    void structureKeepsColoursOfAWhiteListedTypeAndTypesTheCells() {
        new HostRun().data("spread.json");
        // Saves a template type numbered sdsjt_bd and binds template 5001 to it; with this type, a
        // custom foreColor on B2 survives into the structure.
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("tpo_template_type");
        type.set("id", "sdsjt_bd");
        type.set("number", "sdsjt_bd");
        SaveServiceHelper.save(new DynamicObject[]{type});
        DynamicObject template = BusinessDataServiceHelper.loadSingle(5001L, "tpo_template");
        // In the stored content tag, B2's backColor entry becomes a red foreColor, so the
        // assertion below can see whether the structure keeps cell styles.
        template.set("content_tag", template.getString("content_tag").replace("\"backColor\":\"#d4ffaa\"", "\"foreColor\":\"red\""));
        template.set("type", BusinessDataServiceHelper.loadSingle("sdsjt_bd", "tpo_template_type"));
        SaveServiceHelper.save(new DynamicObject[]{template});
        // The options carry only the period bounds.
        TemplateBuildOptions options = new TemplateBuildOptions();
        options.setStartDate(day("2024-03-01"));
        options.setEndDate(day("2024-03-31"));
        kd.taxc.bdtaxr.common.vo.TemplateStructureVo structure = MultiDiTemplateHelper.getTemplateStructrue(5001L, options);
        assertEquals("red", b2(structure.getTemplate()).getStyle().getForeColor());
        // the cell's data-format rule (a Text of 10) replaces the column's Decimal
        assertEquals("Text", structure.getTypeMap().get("R2#C1").getFieldType());
        assertEquals(10, structure.getTypeMap().get("R2#C1").getMaxLength());
    }

    @Test
    void columnTypesFollowTheVersionOfThePeriodAndDynamicRows() {
        new HostRun().data("spread.json");
        // Saves rule style 7003 with its formula cleared before the field types are read.
        SaveServiceHelper.save(new DynamicObject[]{withoutFormula()});
        // In the first period R2#C1 is Decimal with a four-place format, while a period a year
        // later takes another version with two places.
        Map<String, EntityField> inYear = MultiDataService.getFieldsTypeToShowByVersion(100L, 5001L, null, day("2024-03-01"), day("2024-03-31"));
        assertEquals("#,##0.0000", inYear.get("R2#C1").getFormatStr());
        assertEquals("Decimal", inYear.get("R2#C1").getFieldType());
        // The dynamic row R2#1 starts at row 1 and has two empty rows, so each row adds a key for
        // the same column.
        DynamicRowModel dyn = new DynamicRowModel();
        dyn.setDynRowNo("R2#1");
        dyn.setStartRow(1);
        List<Map<String, String>> rows = new ArrayList<>();
        rows.add(new HashMap<>());
        rows.add(new HashMap<>());
        dyn.setRowList(rows);
        Map<String, EntityField> later = MultiDataService.getFieldsTypeToShowByVersion(100L, 5001L, Collections.singletonList(dyn),
                day("2025-03-01"), day("2025-03-31"));
        assertEquals("#,##0.00", later.get("R2#C1").getFormatStr());
        // The generated key shares the very EntityField instance of R2#C1, and three entries means
        // the base key plus one key for each of the two rows.
        assertSame(later.get("R2#C1"), later.get("R2#2#C1"));
        assertEquals(3, later.size());
        // Row members of org 100 map number to id (R2 to 12), while the report-item entity gives
        // null instead of a map.
        Map<String, Long> rowsByNumber = MultiDataService.getRowColMember(100L, "tpo_row_member");
        assertEquals(Long.valueOf(12L), rowsByNumber.get("R2"));
        assertNull(MultiDataService.getRowColMember(100L, "tpo_report_item"));
    }

    @Test
    void aRangeMergedInTheDesignerComesOutMerged() {
        // Scripts the designer: it opens template 5001, selects A1:B1, and runs the cell-merge
        // setting; the view then hands merge=true for that range back to the parent, and the
        // script closes the dialog and saves the template.
        HostRun host = new HostRun().data("spread.json").run("open tpo_template pk=5001", "cells A1:B1", "form tpo_template", "op cellmergesetting");
        host.view().returnDataToParent(Collections.singletonMap("Sheet1!A1:B1", Collections.singletonMap("merge", true)));
        host.run("close", "op dosave", "reply");
        List<Cell> top = MultiDiTemplateHelper.parseTemplate(request("sds")).getTemplate().get(0).getRowList().get(0);
        // After parsing, A1 spans two columns and the cell after it reports column 2.
        assertEquals(2, top.get(0).getColCount());
        assertEquals(2, top.get(1).getCol());
    }

    @Test
    void dynamicRowCellsTakeTheKeysOfTheirRows() {
        new HostRun().data("spread.json");
        DynamicRowModel dyn = new DynamicRowModel();
        dyn.setDynRowNo("R2#1");
        dyn.setStartRow(1);
        // Three empty rows starting at row 1 give row keys R2#1 to R2#3.
        dyn.setRowList(new ArrayList<>(Collections.nCopies(3, new HashMap<String, String>())));
        GetTemplateVo request = request("sds");
        request.getResponseModel().setDynRowList(Collections.singletonList(dyn));
        TemplateVo parsed = MultiDiTemplateHelper.parseTemplate(request);
        // B2 itself takes the first row's key, and the dynamic-row map under R2#1 holds the
        // expanded rows, whose third row's second cell is R2#3#C1.
        assertEquals("R2#1#C1", b2(parsed).getCellKey());
        assertEquals("R2#3#C1", parsed.getDynamicRow().get("R2#1").get(2).get(1).getCellKey());
        // The cell map of sheet "0" holds the base key plus one key per row, and the show items
        // carry exactly the same keys.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("R2#C1", "R2#1#C1", "R2#2#C1", "R2#3#C1")),
                parsed.getSheetCellMap().get("0").keySet());
        assertEquals(parsed.getSheetCellMap().get("0").keySet(), parsed.getShowItems().keySet());
    }

    /**
     * Loads rule style 7003 and nulls its formula; the caller saves the change.
     */
    private static DynamicObject withoutFormula() {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(7003L, "tpo_template_rule_style");
        rule.set("formula", null);
        return rule;
    }

    @Test
    void checksTypedValues() {
        // With a null second argument, checkData decides by the cell's EntityField: a Text of at
        // most 10 rejects an 11-character value with a message that quotes the "key" argument, and
        // a Date rejects a value not in yyyy-MM-dd.
        EntityField text = new EntityField();
        text.setFieldType("Text");
        text.setMaxLength(10);
        EntityField date = new EntityField();
        date.setFieldType("Date");
        Map<String, EntityField> types = new HashMap<>();
        types.put("R1#1#C1", text);
        types.put("R1#2#C1", date);
        Map<String, Object> args = new HashMap<>();
        args.put("cellKey", "R1#1#C1");
        args.put("value", "abcdefghijk");
        args.put("key", "名称");
        assertEquals("“名称”不得超过10字符", MultiDataService.checkData(args, null, types));
        args.put("cellKey", "R1#2#C1");
        args.put("value", "2024/13");
        assertEquals("日期[2024/13]格式错误,正确格式为:yyyy-MM-dd", MultiDataService.checkData(args, null, types));
    }
}
