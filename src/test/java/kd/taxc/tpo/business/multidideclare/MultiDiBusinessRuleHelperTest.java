/*
 * Reads the rules stored in formulas.json through MultiDiBusinessRuleHelper and checks that each
 * kind comes back keyed by cell. Fetch and style rules give one FormulaVo per cell, check rules
 * give a list per cell, and format rules give the format string. The second test narrows check
 * rules by check type and picks fetch rules across two sheets by a bd_country dimension value.
 */
package kd.taxc.tpo.business.multidideclare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.bdtaxr.common.vo.DimensionVo;
import kd.taxc.tpo.HostRun;

/** Job 2-J8: a template's rules looked up by cell. */
class MultiDiBusinessRuleHelperTest {

    @Test
    void looksUpTheRulesOfEachCell() {
        new HostRun().data("formulas.json");
        // The assertion lists formula type, expression, name and datatype of the fetch rule on
        // R1#C1 of template 200.
        FormulaVo fetch = MultiDiBusinessRuleHelper.getFetchRuleByTemplate(200L).get("R1#C1");
        assertEquals(Arrays.asList("1", "{Q[R2#C1]}+{P[x]}", "销售额取数", "1"),
                Arrays.asList(fetch.getFormulaType(), fetch.getFormula(), fetch.getFormulaName(), fetch.getDatatype()));
        // R1#C1 carries two check rules, each tagged with sheet 200.
        List<FormulaVo> checks = MultiDiBusinessRuleHelper.getCheckRuleByTemplate(200L).get("R1#C1");
        assertEquals(2, checks.size());
        assertEquals(200L, (long) checks.get(0).getSheetId());
        FormulaVo style = MultiDiBusinessRuleHelper.getStyleRuleByTemplate(200L).get("R1#C1");
        // The style rule's type and cell type are both 3; its formulaName holds the style
        // expression {C[1]}.
        assertEquals(Arrays.asList("3", "3", "{C[1]}"), Arrays.asList(style.getFormulaType(), style.getCellType(), style.getFormulaName()));
        assertEquals(Collections.singletonMap("R1#C1", "0.00"), MultiDiBusinessRuleHelper.getDataFormatRuleByTemplate(200L));
    }

    @Test
    void checkTypeAndDimensionsNarrowTheRules() {
        new HostRun().data("formulas.json");
        // Filtering by check type 2 leaves one entry.
        assertEquals(1, MultiDiBusinessRuleHelper.getCheckRuleByTemplate(200L, "2").size());
        List<Long> sheets = Arrays.asList(100L, 200L);
        // R1#C1 has a fetch rule on both sheets. Dimension value 1 selects sheet 100's rule and
        // value 2 selects sheet 200's.
        Map<String, FormulaVo> china = MultiDiBusinessRuleHelper.getFetchRuleBySheetIds(sheets, dims("1"));
        Map<String, FormulaVo> singapore = MultiDiBusinessRuleHelper.getFetchRuleBySheetIds(sheets, dims("2"));
        assertEquals(100L, (long) china.get("R1#C1").getSheetId());
        assertEquals(200L, (long) singapore.get("R1#C1").getSheetId());
    }

    /**
     * Builds a single bd_country dimension with one value and an empty second argument.
     */
    private static DimensionCollectionVo dims(String country) {
        return new DimensionCollectionVo(Collections.singletonList(new DimensionVo("bd_country", "", Collections.<Object>singletonList(country))));
    }
}
