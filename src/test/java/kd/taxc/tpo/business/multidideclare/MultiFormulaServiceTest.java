/*
 * Tests how MultiFormulaService assembles a template's formulas from the formulas.json data set.
 * getCalFormulas fills the q, p and parsed formula maps of a FormulaCollectionVo. getCheckFormulas
 * and getCellTypeFormulas copy each formula written against a dynamic row once per generated row,
 * with the row index put into every reference. The dynamicRow helper builds the DynamicRowModel
 * that drives this expansion from a row number, a start row and a row count.
 */
package kd.taxc.tpo.business.multidideclare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.tpo.HostRun;

/** Job 2-J9: a template's formulas assembled for a declaration, dynamic rows expanded. */
class MultiFormulaServiceTest {

    @Test
    void parsesAndSortsTheFetchFormulas() {
        new HostRun().data("formulas.json");
        DeclareRequestModel request = new DeclareRequestModel();
        request.setTemplateId(200L);
        FormulaCollectionVo formulas = MultiFormulaService.getCalFormulas(request, null);
        // For template 200 without dynamic rows, the q map sends R2#C1 to its referenced cell
        // R1#C1, the p map sends R1#C1 to "x", and R1#C1's formula parses into two parts.
        assertEquals(Collections.singletonMap("R2#C1", Collections.singletonMap("R1#C1", "R1#C1")), formulas.getQformulas());
        assertEquals(Collections.singletonMap("R1#C1", "x"), formulas.getPformulas());
        assertEquals(2, formulas.getFormulas().get("R1#C1").getFormulaParseList().size());

        // R1 starting at row 3 with one row turns the only formula key into R1#3#C1, so the start
        // row gives the row index.
        DynamicRowModel rows = dynamicRow("R1", 3, 1);
        formulas = MultiFormulaService.getCalFormulas(request, Collections.singletonList(rows));
        assertEquals(Collections.singleton("R1#3#C1"), formulas.getFormulas().keySet());
        // Template 300 has no formulas and yields an empty, non-null map.
        request.setTemplateId(300L);
        assertTrue(MultiFormulaService.getCalFormulas(request, null).getFormulas().isEmpty());
    }

    @Test
    void expandsCheckFormulasOverTheRowsOfADynamicRow() {
        new HostRun().data("formulas.json");
        // T from row 1 with two rows gives T#1 and T#2; each row's copy rewrites both its Q and P
        // references with its index, and the sum formula on R2#C1 lists every row's cell.
        DynamicRowModel rows = dynamicRow("T", 1, 2);
        Map<String, List<FormulaVo>> checks = MultiFormulaService.getCheckFormulas(200L, Collections.singletonList(rows));
        Map<String, String> texts = checks.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue().stream().map(FormulaVo::getFormula).collect(Collectors.joining(";"))));
        assertEquals("{Q[T#1#C]}>={P[tax#1#rate]}", texts.get("T#1#C"));
        assertEquals("{Q[T#2#C]}>={P[tax#2#rate]}", texts.get("T#2#C"));
        assertEquals(" sum({Q[T#1#C]}, {Q[T#2#C]})>0", texts.get("R2#C1"));
        assertEquals(Arrays.asList("{C[3]}", "{C[4]}"), Arrays.asList(texts.get("T#1#D"), texts.get("T#2#D")));
        // Two check formulas on one cell come back as a list, joined here with ";".
        assertEquals("{Q[R1#C1]}>0;{Q[R2#C1]}>0", texts.get("R1#C1"));
    }

    @Test
    void copiesACellTypeFormulaToEachRowOfItsDynamicRow() {
        new HostRun().data("formulas.json");
        // R1 from row 5 with three rows yields keys for rows 5, 6 and 7, each keeping cell type
        // "3".
        Map<String, FormulaVo> cellTypes = MultiFormulaService.getCellTypeFormulas(200L, Collections.singletonList(dynamicRow("R1", 5, 3)));
        assertEquals(new java.util.TreeSet<>(Arrays.asList("R1#5#C1", "R1#6#C1", "R1#7#C1")), new java.util.TreeSet<>(cellTypes.keySet()));
        assertEquals("3", cellTypes.get("R1#6#C1").getCellType());
    }

    /**
     * The rows are empty maps; only their count and the start row set the generated keys.
     */
    private static DynamicRowModel dynamicRow(String rowNo, int startRow, int size) {
        DynamicRowModel rows = new DynamicRowModel();
        rows.setDynRowNo(rowNo);
        rows.setStartRow(startRow);
        rows.setRowList(Collections.nCopies(size, new HashMap<String, String>()));
        return rows;
    }
}
