/*
 * Exercises MultiDataService against declaration 9001, which HostRun loads from spread.json at the
 * start of each test. The tests cover saving edited cells, refusing an add, reading and
 * snapshotting history, refreshing and recalculating formulas, check rules, dynamic rows and style
 * rules. request() and save() build the same declaration identity (model 100, org 1, type sds,
 * March 2024), so every call reaches the same stored rows. formula() builds a fetch-type FormulaVo
 * from a key and an expression. The data is loaded before each service call because those calls
 * read and write what it stores; the style test uses no stored data.
 */
package kd.taxc.tpo.business.multidideclare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tpo.HostRun;

/** Jobs 1-J6 and 1-J8: declaration 9001 (sds, 2024-03, org 1) with R2#C1 = 100 and R1#C1 = 7. */
class MultiDataServiceTest {

    /**
     * Builds the request every test shares. Id 9001 must match the entryid of the stored detail
     * rows the assertions query. The two period bounds are the first and last day of March 2024.
     */
    private static DeclareRequestModel request() {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(9001L);
        request.setTemplateId(5001L);
        request.setModelId(100L);
        request.setTemplateType("sds");
        request.setOrgId(1L);
        request.setSkssqq("2024-03-01");
        request.setSkssqz("2024-03-31");
        return request;
    }

    /**
     * Wraps a map of submitted cell values into a save DTO for the same declaration, with sbbId
     * repeating the request id. The typeMap marks only R2#C1 as Decimal, so other cells carry no
     * declared type. Passing null for newMaps leaves nothing to save.
     */
    private static TaxDeclareSaveDataDto save(Map<String, String> newMaps) {
        TaxDeclareSaveDataDto dto = new TaxDeclareSaveDataDto();
        dto.setModelId(100L);
        dto.setOrgId(1L);
        dto.setSkssqq("2024-03-01");
        dto.setSkssqz("2024-03-31");
        dto.setSbbId(9001L);
        dto.setTemplateType("sds");
        dto.setRequestModel(request());
        dto.setNewMaps(newMaps);
        EntityField decimal = new EntityField();
        decimal.setFieldType("Decimal");
        dto.setTypeMap(new HashMap<>(java.util.Collections.singletonMap("R2#C1", decimal)));
        return dto;
    }

    @Test
    void savesEditedCellsOfADeclaration() {
        new HostRun().data("spread.json");
        Map<String, String> edits = new HashMap<>();
        edits.put("R2#C1", "120");
        // Only R2#C1 is submitted. The assertions expect its detail row to hold 120 at row 12 and
        // column 21, and the returned data to echo the submitted map.
        BaseResult result = MultiDataService.saveTaxDeclareData(save(edits));
        assertEquals(BaseResult.OK, result.getCode(), result.getMessage());
        DynamicObject row = QueryServiceHelper.queryOne("tpo_declare_detail_tsc", "value,row,column",
                new QFilter[]{new QFilter("entryid", "=", 9001L), new QFilter("cellnumber", "=", "R2#C1")});
        assertEquals("120", row.getString("value"));
        assertEquals(12L, row.getLong("row"));
        assertEquals(21L, row.getLong("column"));
        // R1#C1 was stored with 7 but is absent from the submitted map, so after the save no
        // detail row with that cell number remains.
        assertEquals(0, QueryServiceHelper.query("tpo_declare_detail_tsc", "id", new QFilter("cellnumber", "=", "R1#C1").toArray()).size());
        assertEquals("120", ((Map<?, ?>) result.getData()).get("R2#C1"));
    }

    @Test
    void aSaveThatOnlyDropsACellDeletesItsStoredRow() {
        new HostRun().data("spread.json");
        // R2#C1 is submitted with its stored value 100, so that cell does not change. The only
        // effect checked is that R1#C1, left out of the map, loses its stored row.
        BaseResult result = MultiDataService.saveTaxDeclareData(save(new HashMap<>(java.util.Collections.singletonMap("R2#C1", "100"))));
        assertEquals(BaseResult.OK, result.getCode(), result.getMessage());
        assertEquals(0, QueryServiceHelper.query("tpo_declare_detail_tsc", "id", new QFilter("cellnumber", "=", "R1#C1").toArray()).size());
    }

    @Test
    void addingNeedsAKeyAndAFreePeriodAndNothingToSaveIsOk() {
        new HostRun().data("spread.json");
        Map<String, String> current = java.util.Collections.singletonMap("R2#C1", "100");
        // With newMaps null there is nothing to write, and the save is expected to hand back the
        // currMap set below as its data.
        TaxDeclareSaveDataDto nothing = save(null);
        nothing.setCurrMap(current);
        assertEquals(current, MultiDataService.saveTaxDeclareData(nothing).getData());
        TaxDeclareSaveDataDto add = save(new HashMap<>(current));
        // The add event makes the save create a new declaration, and that first needs a uniKey:
        // without one the call throws KDBizException with the message "uniKey is null!".
        add.setCustomEvent("add");
        assertEquals("uniKey is null!", org.junit.jupiter.api.Assertions.assertThrows(kd.bos.exception.KDBizException.class,
                () -> MultiDataService.saveTaxDeclareData(add)).getMessage());
        // The key names org 1, type sds and March 2024, a period already held by declaration 9001.
        // The add therefore returns FAIL with the fixed message instead of throwing.
        add.setUniKey("1-sds-2024-03");
        BaseResult taken = MultiDataService.saveTaxDeclareData(add);
        assertEquals(BaseResult.FAIL, taken.getCode());
        assertEquals("新增操作时当前主表数据不为空。", taken.getMessage());
    }

    @Test
    void readsTheStoredDeclarationAndSnapshotsIt() {
        new HostRun().data("spread.json");
        // queryData returns the stored cells of 9001 as strings keyed by cell number.
        kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel read = MultiDataService.queryData(request());
        assertEquals("100", read.getData().get("R2#C1"));
        assertEquals("7", read.getData().get("R1#C1"));
        Map<String, Object> params = new HashMap<>();
        params.put("causedesc", "更正");
        params.put("modelId", 100L);
        // Snapshots declaration 9001 into tpo_history_sbb with the causedesc from params. The
        // result data is the new history id, which the query below uses to find the record.
        BaseResult his = MultiDataService.saveHisTaxDeclareData(9001L, params);
        assertEquals(BaseResult.OK, his.getCode(), his.getMessage());
        DynamicObject history = QueryServiceHelper.queryOne("tpo_history_sbb", "declareid,causedesc,billno,org.id",
                new QFilter[]{new QFilter("id", "=", his.getData())});
        // Joins four fields so that one assertion checks them all: declaration id, cause, the bill
        // number SB001 of the stored declaration, and org 1.
        assertEquals("9001/更正/SB001/1", history.getString("declareid") + "/" + history.getString("causedesc") + "/"
                + history.getString("billno") + "/" + history.getString("org.id"));
    }

    @Test
    void refreshCalculatesTheFormulasAndKeepsPreCalculatedValues() {
        new HostRun().data("spread.json");
        kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo formulas = new kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo();
        // R2#C1 is the constant 50 and R1#C1 reads R2#C1, so a refresh must calculate R2#C1 before
        // R1#C1 can get 50.
        formulas.getFormulas().put("R2#C1", formula("R2#C1", "{C[50]}"));
        formulas.getFormulas().put("R1#C1", formula("R1#C1", "{Q[R2#C1]}"));
        DeclareRequestModel request = request();
        kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel refreshed = MultiDataService.refreshData(request, formulas, null, new HashMap<>());
        assertEquals("50", refreshed.getData().get("R1#C1"));
        // preData presets R2#C1 to 9. The second refresh takes that value instead of the constant
        // 50, so R1#C1 becomes 9.
        request.setPreData(new HashMap<>(java.util.Collections.singletonMap("R2#C1", "9")));
        refreshed = MultiDataService.refreshData(request, formulas, null, new HashMap<>());
        assertEquals("9", refreshed.getData().get("R1#C1"));
    }

    @Test
    void anEditRecalculatesTheCellsReferringToItAndChecksReportWhatFails() {
        new HostRun().data("spread.json");
        kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo formulas = new kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo();
        // R2#C1 = R1#C1*2+1 and R3#C1 = (R2#C1-R1#C1)/2. reParseQFormula runs on the collection
        // before changeData uses it as the response's allFormulas.
        formulas.getFormulas().put("R2#C1", formula("R2#C1", "{Q[R1#C1]}*2+1"));
        formulas.getFormulas().put("R3#C1", formula("R3#C1", "({Q[R2#C1]}-{Q[R1#C1]})/2"));
        new kd.taxc.tpo.business.formula.MultiParseFormulaService().reParseQFormula(formulas);
        kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel response = new kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel();
        response.setAllFormulas(formulas);
        Map<String, String> current = new HashMap<>();
        current.put("R1#C1", "120");
        // Editing R1#C1 to 120 recalculates the cells that refer to it, in chain order. R2#C1 =
        // 120*2+1 = 241. R3#C1 = (241-120)/2 = 60.5, so R3#C1 sees the new R2#C1.
        Map<String, String> changed = MultiDataService.changeData(response, request(),
                new HashMap<>(java.util.Collections.singletonMap("R1#C1", "120")), null, current, new HashMap<>());
        assertEquals("241", changed.get("R2#C1"));
        assertEquals("60.5", changed.get("R3#C1"));
        // A check rule passes when its condition is true. With R1#C1 at 120, 120<=100 is false, so
        // the failure list carries this rule's title.
        kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo check = formula("R1#C1", "{Q[R1#C1]}<=100");
        check.setTitle("本期收入超限");
        Map<String, java.util.List<kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo>> checks = new HashMap<>();
        checks.put("R1#C1", java.util.Collections.singletonList(check));
        java.util.List<Map<String, String>> failed = MultiDataService.calCheckFormulas(request(), current, checks, new HashMap<>(), null);
        assertEquals("本期收入超限", failed.get(0).get("title"));
        // At 100 the condition 100<=100 holds, so the failure list is empty.
        current.put("R1#C1", "100");
        assertEquals(0, MultiDataService.calCheckFormulas(request(), current, checks, new HashMap<>(), null).size());
    }

    @Test
    void aDynamicRowDeclarationShowsItsRowsAndExpandedFormulas() {
        new HostRun().data("spread.json");
        // Adds two dynamic rows under R2 (R2#1#C1 = 5, R2#2#C1 = 6). It also adds a sum rule over
        // R2#C1 bound to report item 303, whose number is R1#C1, and a constant rule bound to item
        // 302.
        host.Main.data("{\"tpo_declare_detail_tsc\":[{\"id\":9103,\"entryid\":9001,\"cellnumber\":\"R2#1#C1\",\"index\":3,\"value\":\"5\"},"
                + "{\"id\":9104,\"entryid\":9001,\"cellnumber\":\"R2#2#C1\",\"index\":4,\"value\":\"6\"}],"
                + "\"tpo_report_item\":[{\"id\":303,\"number\":\"R1#C1\"}],\"tpo_rule_fetch\":[{\"id\":8101,\"formula\":\"sum({Q[R2#C1]})\"},"
                + "{\"id\":8102,\"formula\":\"{C[1]}\"}],\"tpo_template_rule_fetch\":[{\"id\":7005,\"template\":5001,\"reportitem\":303,"
                + "\"formula\":8101},{\"id\":7001,\"template\":5001,\"reportitem\":302,\"formula\":8102}]}");
        java.util.List<kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel> rows = MultiDataService.queryData(request()).getDynRowList();
        // queryData groups the stored dynamic cells into a row model named R2#1. The second map in
        // its row list holds R2#2#C1.
        assertEquals("R2#1", rows.get(0).getDynRowNo());
        assertEquals("6", rows.get(0).getRowList().get(1).get("R2#2#C1"));
        Map<String, kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo> formulas = MultiFormulaService.getCalFormulas(request(), rows).getFormulas();
        // getCalFormulas expands the single R2#C1 reference inside sum into one reference per
        // dynamic row. The constant rule of item 302 appears on the dynamic cell R2#2#C1.
        assertEquals(" sum({Q[R2#1#C1]}, {Q[R2#2#C1]})", formulas.get("R1#C1").getFormula());
        assertEquals("{C[1]}", formulas.get("R2#2#C1").getFormula());
        // a refresh sums the rows' stored values (5 and 6), once the rows' own constant is not calculated
        kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo collection = MultiFormulaService.getCalFormulas(request(), rows);
        // removeIf on the key set view removes the entries from the collection's formula map
        // itself, so the refresh below never sees them.
        collection.getFormulas().keySet().removeIf(key -> key.startsWith("R2#"));
        assertEquals("11", MultiDataService.refreshData(request(), collection, rows, new HashMap<>()).getData().get("R1#C1"));
    }

    @Test
    void aStyleRuleColoursItsCell() {
        // The formulaName of a style rule is the style reported for its cell when the condition
        // holds. 120 > 100, so R1#C1 maps to red. The rule reads only the passed data map, so
        // nothing is loaded.
        kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo rule = formula("R1#C1", "{Q[R1#C1]}>100");
        rule.setFormulaName("red");
        Map<String, String> data = new HashMap<>(java.util.Collections.singletonMap("R1#C1", "120"));
        assertEquals(java.util.Collections.singletonMap("R1#C1", "red"),
                MultiDataService.calStyleFormulas(request(), data, new HashMap<>(), new HashMap<>(), null, java.util.Collections.singletonList(rule)));
    }

    /**
     * Every formula built here is fetch-typed; only the key and the expression vary.
     */
    private static kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo formula(String key, String text) {
        kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo vo = new kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo();
        vo.setFormulaKey(key);
        vo.setFormula(text);
        vo.setFormulaType("fetch");
        return vo;
    }
}
