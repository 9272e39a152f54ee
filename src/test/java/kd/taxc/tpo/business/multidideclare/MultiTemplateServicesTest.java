/*
 * Exercises the multi-template services against the templates.json data set.
 * MultiTemplateTraceBusiness builds drill-down tokens that point at source cells.
 * MultiTemplateBusiness resolves template 801 to its sheets valid for a period and dimension set,
 * and to its structure. MultiTemplateCopyService makes a deep copy that MultiTemplateSyncService
 * later refreshes from its edited source. The china and request helpers give the shared inputs:
 * bd_country member 1, and a request for template 801, type TT and org 1 over one month.
 */
package kd.taxc.tpo.business.multidideclare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.bdtaxr.common.vo.DrillDownToken;
import kd.taxc.bdtaxr.common.vo.TemplateStructureVo;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.tpo.HostRun;

/** Jobs 3-J9 (trace tokens), 3-J10 (resolving a template for a declaration), 3-J11 (refreshing copies). */
class MultiTemplateServicesTest {

    /**
     * One dimension, bd_country, with member 1, held in a mutable ArrayList.
     */
    private static DimensionCollectionVo china() {
        Map<String, List<Object>> dims = new HashMap<>();
        dims.put("bd_country", new ArrayList<>(Collections.<Object>singletonList(1L)));
        return new DimensionCollectionVo(dims);
    }

    private static DeclareRequestModel request() {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setTemplateId(801L);
        request.setTemplateType("TT");
        request.setSkssqq("2024-03-01");
        request.setSkssqz("2024-03-31");
        request.setDimensions(china());
        request.setOrgId(1L);
        return request;
    }

    @Test
    void traceTokensPointAtTheSourceCell() {
        new HostRun().data("templates.json");
        Cell cell = new Cell();
        cell.setCellKey("R1#C1");
        cell.setSheetDbId("201");
        Sheet sheet = new Sheet();
        sheet.setRowList(Collections.singletonList(Collections.singletonList(cell)));
        TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplate(Collections.singletonList(sheet));
        // The arguments are the cell keys to trace and their values; the token for R1#C1 carries
        // the value 100, and its first child describes the source cell on sheet 203 with its
        // sheet, row and column names.
        Map<String, DrillDownToken> tokens = MultiTemplateTraceBusiness.parseDrillDownTokens(request(), null,
                Collections.singletonList("R1#C1"), Collections.singletonMap("R1#C1", "100"), new HashMap<>(), templateVo);
        DrillDownToken token = tokens.get("R1#C1");
        assertEquals("100", token.getValue());
        DrillDownToken source = token.getChildren().get(0);
        assertEquals("R1#C1|203|附表三|行一|列一", source.getCell().getCellKey() + "|" + source.getCell().getSheetDbId() + "|"
                + source.getCell().getSheetName() + "|" + source.getCell().getRowName() + "|" + source.getCell().getColumnName());
        // The source counts as crossing type, period and the general cross flag, but not
        // organisation.
        assertTrue(source.isCrossTypeFlag() && source.isCrossPeriodFlag() && source.isCrossFlag());
        assertFalse(source.isCrossOrgFlag());
        // A key with no source, X#Y, yields an empty map.
        assertTrue(MultiTemplateTraceBusiness.parseDrillDownTokens(request(), null, Collections.singletonList("X#Y"),
                new HashMap<>(), new HashMap<>(), templateVo).isEmpty());
    }

    @Test
    void aTemplateResolvesToItsValidSheetsInEntryOrder() {
        new HostRun().data("templates.json");
        // Only the sheets valid in the period are returned, in entry order: 201, then 203.
        assertEquals(Arrays.asList(201L, 203L), MultiTemplateBusiness.queryTemplateSheetIdsById(801L, china(),
                DateUtils.stringToDate("2024-03-01"), DateUtils.stringToDate("2024-03-31")));
        // Looking up by number T01 without an id gives template 801 with a single sheet; a period
        // two years earlier has no valid version and returns null rather than throwing.
        TemplateVo byNumber = MultiTemplateBusiness.getBaseTemplateVo(null, "T01", null, china(),
                DateUtils.stringToDate("2024-03-01"), DateUtils.stringToDate("2024-03-31"));
        assertEquals(801L, byNumber.getTemplateId());
        assertEquals("附表一", byNumber.getTemplate().get(0).getName());
        assertEquals(1, byNumber.getTemplate().size());
        assertNull(MultiTemplateBusiness.getBaseTemplateVo(null, "T01", null, china(),
                DateUtils.stringToDate("2022-03-01"), DateUtils.stringToDate("2022-03-31")));
        assertEquals(Collections.singletonList(801L), MultiTemplateBusiness.queryTemplateIdList(request()));
        // The content-tag map keeps the same sheet order.
        assertEquals(Arrays.asList(201L, 203L), new ArrayList<>(MultiTemplateBusiness.queryContentTagMap(801L, null, null, china(),
                DateUtils.stringToDate("2024-03-01"), DateUtils.stringToDate("2024-03-31")).keySet()));

        // The first sheet is visible and calculating, and has no parent.
        List<SheetVo> sheets = MultiTemplateBusiness.loadTemplateSheetByCurrentData(request(), new HashMap<>()).getSheetVos();
        assertTrue(sheets.get(0).isVisiable() && sheets.get(0).isCalulate());
        assertNull(sheets.get(0).getParentId());
        // S3 is hidden by its flag but shown by its formula "1", and its flag "0" never calculates
        assertEquals(201L, sheets.get(1).getParentId());
        assertTrue(sheets.get(1).isVisiable());
        assertFalse(sheets.get(1).isCalulate());
    }

    @Test
    void aTemplatesStructureIsParsedFromItsTypeNumber() {
        new HostRun().data("templates.json");
        // The structure is resolved through the type number TT and carries template 801 with its
        // first sheet.
        TemplateStructureVo structure = MultiTemplateBusiness.getTemplateStructrue(801L, "TT", china(),
                DateUtils.stringToDate("2024-03-01"), DateUtils.stringToDate("2024-03-31"));
        assertEquals(801L, structure.getTemplate().getTemplateId());
        assertEquals("附表一", structure.getTemplate().getTemplate().get(0).getName());
    }

    @Test
    void aDeepCopyTakesItsSourcesFieldsAndDimensionsAgain() {
        new HostRun().data("templates.json");
        // The deep copy gives the template, sheet, report item and fetch rule numbers a _copy
        // suffix (T01_copy, S1_copy, R1_copy#C1_copy, F1_copy).
        MultiTemplateCopyService.copyTemplateById(true, 801L);
        DynamicObject template = BusinessDataServiceHelper.loadSingle(801L, "tpo_multi_template");
        template.set("name", "模板一新");
        template.set("description", "改");
        DynamicObject sheet = BusinessDataServiceHelper.loadSingle(201L, "tpo_sheet");
        sheet.set("showname", "新附表");
        // Removing the entry at index 2 leaves the source sheet with two dimension entries, the
        // count the synced copy must then show.
        sheet.getDynamicObjectCollection("dimensionentry").remove(2);
        DynamicObject item = BusinessDataServiceHelper.loadSingle(500L, "tpo_report_item");
        item.set("name", "新项");
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(700L, "tpo_rule_fetch");
        rule.set("formula", "R1#C1*2");
        rule.set("formula_tag", "R1#C1*2");
        SaveServiceHelper.save(new DynamicObject[]{template, sheet, item, rule});

        DynamicObject copy = BusinessDataServiceHelper.loadSingle("tpo_multi_template", new QFilter[]{new QFilter("number", "=", "T01_copy")});
        // Sync takes the source's name, description, show name, dimension entries, item name and
        // both formula fields again, while the copy keeps its own number and records modifier 1.
        MultiTemplateSyncService.syncTemplateByIds(Collections.singletonList(copy.getLong("id")));
        copy = BusinessDataServiceHelper.loadSingle(copy.getLong("id"), "tpo_multi_template");
        assertEquals("模板一新|改|T01_copy", copy.getString("name") + "|" + copy.getString("description") + "|" + copy.getString("number"));
        DynamicObject sheetCopy = BusinessDataServiceHelper.loadSingle("tpo_sheet", new QFilter[]{new QFilter("number", "=", "S1_copy")});
        assertEquals("新附表", sheetCopy.getString("showname"));
        assertEquals(2, sheetCopy.getDynamicObjectCollection("dimensionentry").size());
        assertEquals(1L, sheetCopy.getLong("modifier.id"));
        DynamicObject itemCopy = BusinessDataServiceHelper.loadSingle("tpo_report_item", new QFilter[]{new QFilter("number", "=", "R1_copy#C1_copy")});
        assertEquals("新项", itemCopy.getString("name"));
        DynamicObject ruleCopy = BusinessDataServiceHelper.loadSingle("tpo_rule_fetch", new QFilter[]{new QFilter("number", "=", "F1_copy")});
        assertEquals("R1#C1*2|R1#C1*2", ruleCopy.getString("formula") + "|" + ruleCopy.getString("formula_tag"));
    }
}
