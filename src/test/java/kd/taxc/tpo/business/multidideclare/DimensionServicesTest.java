/*
 * Exercises the multi-dimension services against records from services.json. It covers building
 * dimension trees and the dimensions of a node, reading import fields from template sheets, and
 * deriving declaration dimensions including the session language. It also resolves drill-down
 * tokens and names, searches and writes dimension members. Small helpers render trees as strings
 * and build the expected dimension maps.
 */
package kd.taxc.tpo.business.multidideclare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Session;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.lang.Lang;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.bdtaxr.common.vo.DrillDownToken;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.tpo.HostRun;

/** Jobs 8-J6, J8, J9, J10 and 5-J12: dimension trees, import fields, declaration dimensions, drill-down, member service. */
class DimensionServicesTest {

    /**
     * Renders a node as its id, a space and its text, then its children in brackets joined by
     * commas without spaces.
     */
    private static String tree(TreeNode node) {
        String children = node.getChildren() == null ? "" : node.getChildren().stream().map(DimensionServicesTest::tree).collect(Collectors.joining(","));
        return node.getId() + " " + node.getText() + (children.isEmpty() ? "" : "[" + children + "]");
    }

    /**
     * Takes alternating keys and values and wraps each value in a one-element list, the shape
     * getDimensionIdMap returns. Keys must be strings and the count even, or the cast or the index
     * fails.
     */
    private static Map<String, List<Object>> dims(Object... kv) {
        Map<String, List<Object>> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], Collections.singletonList(kv[i + 1]));
        }
        return m;
    }

    @Test
    void dimensionTreesHangTemplatesAndSheetsUnderTheirTaxCategory() {
        new HostRun().data("services.json");
        // Below the first level, ids carry two extra parts joined by #, as in
        // 20#bd_taxationsys#10.
        assertEquals("0 全部[10 中国税制[20#bd_taxationsys#10 增值税]]", tree(DimensionMemberTreeService.buildTemplateListTree()));
        assertEquals("0 全部[10 中国税制[20#bd_taxationsys#10 增值税[701#bd_taxcategory#20 增值税模板]]]",
                tree(DimensionMemberTreeService.buildSheetListTree()));
        TreeNode root = DimensionMemberTreeService.buildSheetEditTree();
        // Sheet 601 hangs under template 701, while sheet 602 hangs directly under the tax
        // category.
        assertEquals("0 全部[10 中国税制[20#bd_taxationsys#10 增值税[701#bd_taxcategory#20 增值税模板[601#tpo_multi_template#701 主表],"
                + "602#bd_taxcategory#20 附表]]]", tree(root));
        // Walks 中国税制 → 增值税 → 增值税模板 by first children.
        TreeNode template = root.getChildren().get(0).getChildren().get(0).getChildren().get(0);
        // The template node's dimensions collect the node and its ancestors: template 701, tax
        // category 20 and taxation system 10.
        assertEquals(dims("tpo_multi_template", 701L, "bd_taxcategory", 20L, "bd_taxationsys", 10L),
                DimensionMemberTreeService.buildDimensionByTreeNode(root, template).getDimensionIdMap());
    }

    @Test
    void importFieldsAreTheReportItemCellsOfTheValidSheets() {
        new HostRun().data("services.json");
        Map<String, EntityField> fields = MultiDiTemplateImportBusiness.queryTemplateField(701L, new DimensionCollectionVo(),
                DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-12-31"));
        // Only one cell of the valid sheets is a report item, keyed as the sheet name followed by
        // two numbers joined by #.
        assertEquals(Collections.singleton("主表#2#3"), fields.keySet());
        EntityField field = fields.get("主表#2#3");
        assertEquals(Arrays.asList("R001", "R001#C01", "应纳税额", "0.00"),
                Arrays.asList(field.getEntityId(), field.getFieldId(), field.getFieldName(), field.getExcelFormatter()));
        // A 2019 period overlaps no valid sheet, so no fields are found.
        assertTrue(MultiDiTemplateImportBusiness.queryTemplateField(701L, new DimensionCollectionVo(),
                DateUtils.stringToDate("2019-01-01"), DateUtils.stringToDate("2019-12-31")).isEmpty());
    }

    @Test
    void declarationDimensionsAddOneLanguageAndTheTaxpayerQualifications() {
        new HostRun().data("services.json");
        DeclareRequestModel request = new DeclareRequestModel();
        request.setTemplateType("qysds_a");
        request.setOrgId(100L);
        request.setSkssqq("2024-01-01");
        request.setSkssqz("2024-12-31");
        // The tax category and the four tpo_dimension members come from the data for org 100, and
        // language 1 comes from the session.
        Map<String, List<Object>> expected = dims("bd_taxcategory", 21L, "inte_enabledlanguage", 1L, "tpo_dimension_jmqy", 71L,
                "tpo_dimension_zsfs", 72L, "tpo_dimension_zzlx", 73L, "tpo_dimension_hzfs", 74L);
        assertEquals(expected, MultiDimensionService.getDeclareReportDimension(request).getDimensionIdMap());
        Lang lang = Session.lang();
        try {
            // Switching the session to zh_TW changes only the language member, to 2. The finally
            // block restores the language because the session is shared across tests.
            Session.setLang(Lang.zh_TW);
            expected.put("inte_enabledlanguage", Collections.singletonList(2L));
            assertEquals(expected, MultiDimensionService.getDeclareReportDimension(request).getDimensionIdMap());
        } finally {
            Session.setLang(lang);
        }
    }

    private static Cell cell(String key, String sheetDbId) {
        Cell cell = new Cell();
        cell.setCellKey(key);
        cell.setSheetDbId(sheetDbId);
        return cell;
    }

    @Test
    void drillDownTracesToTheSourceDeclarationOrGoesToTheFormulaEngine() {
        new HostRun().data("services.json");
        DeclareRequestModel request = new DeclareRequestModel();
        request.setTemplateType("qysds_a");
        request.setOrgId(100L);
        request.setModelId(801L);
        request.setSkssqq("2024-01-01");
        request.setSkssqz("2024-03-31");
        DeclareResponseModel response = new DeclareResponseModel();
        FormulaCollectionVo formulas = new FormulaCollectionVo();
        // Only R002#C01 has a fetch formula, so only it can go to the formula engine.
        formulas.setQformulas(Collections.singletonMap("fetch", Collections.singletonMap("R002#C01", "QS(x)")));
        response.setAllFormulas(formulas);
        Sheet sheet = new Sheet();
        // The sheet row holds all three cells on sheet 601 and is passed as the template.
        sheet.setRowList(Collections.singletonList(Arrays.asList(cell("R001#C01", "601"), cell("R002#C01", "601"), cell("R003#C01", "601"))));
        TemplateVo template = new TemplateVo();
        template.setTemplate(Collections.singletonList(sheet));
        // Only R002#C01 gets a field type, decimal.
        EntityField decimal = new EntityField();
        decimal.setFieldType("decimal");
        Map<String, String> current = new HashMap<>();
        current.put("R001#C01", "100");
        current.put("R002#C01", "5");
        current.put("R003#C01", "7");

        Map<String, DrillDownToken> tokens = MultiDrillDownService.parseDrillDownTokens(request, response,
                Arrays.asList("R001#C01", "R002#C01", "R003#C01"), current, Collections.singletonMap("R002#C01", decimal), template);
        // R003#C01 has neither a formula nor a traced source, so it gets no token; keys are sorted
        // before comparing.
        assertEquals(new ArrayList<>(Arrays.asList("R001#C01", "R002#C01")), tokens.keySet().stream().sorted().collect(Collectors.toList()));
        DrillDownToken trace = tokens.get("R001#C01");
        assertEquals("100", trace.getValue());
        DrillDownToken source = trace.getChildren().get(0);
        // R001#C01 traces to cell S#C of declaration 502 under model 801. The flags show a cross
        // of declaration type only, with the same org and period.
        assertEquals(Arrays.asList("S#C", "增值税一般纳税人", "2024-01-01~2024-03-31", "502", "801"), Arrays.asList(source.getCell().getCellKey(),
                source.getCrossType(), source.getCrossPeriod(), source.getCrossSbbId(), source.getCrossModelId()));
        assertEquals(Arrays.asList(true, true, false, false), Arrays.asList(source.isCrossFlag(), source.isCrossTypeFlag(),
                source.isCrossOrgFlag(), source.isCrossPeriodFlag()));
        // R002#C01 keeps its current value 5.
        assertEquals("5", tokens.get("R002#C01").getValue());
    }

    @Test
    void memberServiceNamesFindsAndListsReferencedMembers() {
        HostRun host = new HostRun().data("services.json");
        // Null ids load the template records, and the first one is used.
        DynamicObject template = DimensionMemberBusiness.queryDimensionObjectByEntiyNumberAndIds("tpo_multi_template", null).get(0);
        DimensionCollectionVo vo = DimensionMemberBusiness.getDimensionByDynObject(template);
        // The display text here is 税种:增值税;, one name and member pair ended by a semicolon.
        assertEquals("税种:增值税;", DimensionMemberBusiness.getDimensionMembersShowName(vo));
        // Sheets 601 and 602 intersect the template's dimensions in 2024, in that order; none do
        // in 2019.
        assertEquals(Arrays.asList(601L, 602L), DimensionMemberBusiness.queryEntitiesAllIntersectsDimension("tpo_sheet", vo,
                DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-12-31")).stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        assertTrue(DimensionMemberBusiness.queryEntitiesAllIntersectsDimension("tpo_sheet", vo,
                DateUtils.stringToDate("2019-01-01"), DateUtils.stringToDate("2019-12-31")).isEmpty());
        DynamicObject sheet = DimensionMemberBusiness.queryDimensionObjectByEntiyNumberAndIds("tpo_sheet", Collections.singletonList(602L)).get(0);
        DimensionCollectionVo other = new DimensionCollectionVo(dims("bd_taxationsys", 10L, "bd_taxcategory", 21L));
        // Writing other dimensions into sheet 602 and reading them back must give the same map,
        // with the entry rows naming 中国税制 and 企业所得税.
        DimensionMemberBusiness.setDynamicObjectDimension(sheet, other);
        assertEquals(other.getDimensionIdMap(), DimensionMemberBusiness.getDimensionByDynObject(sheet).getDimensionIdMap());
        assertEquals(new java.util.HashSet<>(Arrays.asList("中国税制", "企业所得税")), sheet.getDynamicObjectCollection("dimensionentry").stream()
                .map(r -> r.getString("dimensionmember")).collect(Collectors.toSet()));
        // The number joins the member names with an underscore.
        assertEquals("中国税制_企业所得税", DimensionMemberBusiness.buildNumberFromDimension(other));
        // Raw SQL adds entry row 9001 and detail row 9002 so that tax category 20 is referenced
        // from a sheet. The finally block deletes both by their keys even if the assertion fails.
        host.run("sql INSERT INTO t_tpo_sheet_wd_entry VALUES (601, 9001, 1, 103)", "sql INSERT INTO t_tpo_sheet_wd_detail VALUES (9001, 9002, 1, 20)");
        try {
            assertEquals(Collections.singletonList(20L), DimensionMemberBusiness.queryReferencedDimensionMembers("bd_taxcategory"));
        } finally {
            host.run("sql DELETE FROM t_tpo_sheet_wd_detail WHERE fdetailid = 9002", "sql DELETE FROM t_tpo_sheet_wd_entry WHERE fentryid = 9001");
        }
    }
}
