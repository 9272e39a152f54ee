/*
 * Drives tpo_formula_config, which shows the fetch, check and style rules bound to one template
 * cell, each with a dimension-scope text. It saves their links as tpo_template_rule_fetch,
 * tpo_template_rule_check and tpo_template_rule_style records. The tests add rows through F7
 * pickers and the scope dialog, save, then query the link entities by template or formula id. They
 * also cover the save-time check on overlapping fetch scopes, scope kept across a row deletion,
 * and which entry buttons show for which entity.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 2-J1: the fetch, check and style rules of one report cell, with their dimension scope. */
class MultiDiFormulaConfigPluginTest {

    /**
     * Template 100 opened without entityid; the rule entry buttons are then hidden.
     */
    private static final String OPEN_T100 = "open tpo_formula_config templatenum=T100 templateid=100 cellkey=R1#C1 model=9";
    /**
     * Template 200 at cell R2#C1 with entityid=tpo_sheet, which shows the entry buttons so rows
     * can be added.
     */
    private static final String OPEN_SHEET = "open tpo_formula_config templatenum=T200 templateid=200 cellkey=R2#C1 model=9 entityid=tpo_sheet";

    @Test
    void showsTheStoredLinksAndSavesAPickedRule() {
        HostRun host = new HostRun().data("formulas.json").run(OPEN_T100);
        // Row 0 of the fetch rules shows its stored scope as dimension name and member joined by a
        // colon.
        assertEquals("国家和地区:中国", host.view().getModel().getValue("fetchrulewdpz", 0));
        assertEquals(1, host.view().getModel().getEntryRowCount("style_entryentity"));
        // Picking 8002 replaces the rule of check row 0 before the save.
        host.run("tab tabap check", "focus check_entryentity 0", "f7 checkrule", "select 8002", "ok", "click bar_save");
        assertEquals("保存成功。", host.messages("success").get(0));
        // Only 8002 remains linked to template 100, so the rule it replaced in that row is no
        // longer stored.
        assertEquals("[8002]", links("tpo_template_rule_check", 100L).toString());
        DynamicObject fetch = QueryServiceHelper.queryOne("tpo_template_rule_fetch", "formula.id,dimensionsubentry.memberid",
                new QFilter("template", "=", 100L).toArray());
        // The untouched fetch link keeps its scope member id 1 through the save.
        assertEquals("1", fetch.getString("dimensionsubentry.memberid"));
    }

    @Test
    void savesTheScopeOfARulePickedBelowAnEmptyRow() {
        // The new row goes below the existing fetch row 0 and picks rule 7002. The scope dialog
        // then gets a dimension row of type 101 with member 2, confirmed with btnok.
        HostRun host = new HostRun().data("formulas.json").run(OPEN_SHEET, "tab tabap fetch", "newrow fetch_entryentity",
                "f7 fetchrule", "select 7002", "ok", "click fetchrulewdpz", "newrow dimensionentry", "set dimensiontype 101",
                "click dimensionmember", "select 2", "ok", "op btnok");
        assertEquals("新加坡", host.view().getModel().getValue("fetchrulewdpz", 1));
        // Typing into the scope field does not replace the text the dialog wrote; it still reads
        // the member name afterwards.
        host.run("set fetchrulewdpz typed 1");
        assertEquals("新加坡", host.view().getModel().getValue("fetchrulewdpz", 1));
        host.run("click bar_save");
        DynamicObject link = QueryServiceHelper.queryOne("tpo_template_rule_fetch", "dimensionshow,dimensionsubentry.memberid",
                new QFilter("formula", "=", 7002L).toArray());
        // The link stores both the shown text and the member id, the id read back as a string.
        assertEquals("新加坡", link.getString("dimensionshow"));
        assertEquals("2", link.getString("dimensionsubentry.memberid"));
    }

    @Test
    void aRuleKeepsItsScopeWhenARowAboveItIsDeleted() {
        // Same steps as the previous test, then row 0 above the new rule is deleted, so the new
        // rule moves up one row before the save.
        HostRun host = new HostRun().data("formulas.json").run(OPEN_SHEET, "tab tabap fetch", "newrow fetch_entryentity",
                "f7 fetchrule", "select 7002", "ok", "click fetchrulewdpz", "newrow dimensionentry", "set dimensiontype 101",
                "click dimensionmember", "select 2", "ok", "op btnok", "focus fetch_entryentity 0", "op fetch_deleteentry",
                "click bar_save");
        DynamicObject link = QueryServiceHelper.queryOne("tpo_template_rule_fetch", "dimensionsubentry.memberid",
                new QFilter("formula", "=", 7002L).toArray());
        // The scope saved for 7002 is still member 2, so the scope follows the rule rather than
        // its row index.
        assertEquals("2", link.getString("dimensionsubentry.memberid"));
    }

    @Test
    void overlappingScopesOfTwoFetchRulesStopTheSave() {
        // Adds 7002 on template 100 scoped to member 1, the same member as the existing fetch
        // rule's scope.
        HostRun host = new HostRun().data("formulas.json").run(OPEN_T100 + " entityid=tpo_sheet", "tab tabap fetch",
                "newrow fetch_entryentity", "f7 fetchrule", "select 7002", "ok", "click fetchrulewdpz", "newrow dimensionentry",
                "set dimensiontype 101", "click dimensionmember", "select 1", "ok", "op btnok", "click bar_save");
        // The overlap is reported as an error naming both rules, and the save is rejected.
        assertEquals("F1和F2的维度配置存在交集。", host.messages("error").get(0));
        // Only the stored fetch link 7001 remains for template 100.
        assertEquals("[7001]", links("tpo_template_rule_fetch", 100L).toString());
    }

    @Test
    void theFirstTabPageIsActiveWhenTheFormOpens() {
        // No tab command is given, yet clicking the scope field of fetch row 0 opens
        // tpo_formula_wdpz, so the fetch page must be active on open.
        HostRun host = new HostRun().data("formulas.json").run(OPEN_T100, "focus fetch_entryentity 0", "click fetchrulewdpz");
        assertEquals("tpo_formula_wdpz", host.view().getMeta().formId);
    }

    @Test
    void theRuleEntryButtonsShowOnlyForASheet() {
        // The sheet form shows style_deleteentry; reopening without entityid hides fetch_newentry.
        HostRun host = new HostRun().data("formulas.json").run(OPEN_SHEET);
        assertEquals(Boolean.TRUE, host.view().getVisibleStates().get("style_deleteentry"));
        host.run(OPEN_T100);
        assertEquals(Boolean.FALSE, host.view().getVisibleStates().get("fetch_newentry"));
    }

    @Test
    void anUnknownCellIsReported() {
        // An unknown cell key gives a tip and leaves the check rows empty instead of failing the
        // open.
        HostRun host = new HostRun().data("formulas.json").run(OPEN_T100.replace("R1#C1", "R9#C9"));
        assertEquals("报表项不存在。", host.messages("tip").get(0));
        assertTrue(host.view().getModel().getEntryEntity("check_entryentity").isEmpty());
    }

    /**
     * Lists the formula ids linked to one template in one link entity; the tests compare the
     * list's toString.
     */
    private static List<Long> links(String entity, long template) {
        return QueryServiceHelper.query(entity, "formula.id", new QFilter("template", "=", template).toArray()).stream()
                .map(r -> r.getLong("formula.id")).collect(Collectors.toList());
    }
}
