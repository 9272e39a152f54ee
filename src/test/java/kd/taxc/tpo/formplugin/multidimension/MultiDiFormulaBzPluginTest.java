/*
 * Exercises the cell rule editor tpo_formula_bz, reached through the check-rule picker of the
 * formula config form or opened directly, by scripting clicks on spread cells and operator buttons
 * and reading back model fields. The displayed name shows cells by item names, while the stored
 * formula shows them by cell keys. A save writes a tpo_rule_check bill, which the tests reload by
 * id. Closing the editor hands the new rule back to the focused check row of the config form.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 2-J3: a cell rule written from the spread's cells and operators, saved as a rule bill. */
class MultiDiFormulaBzPluginTest {

    /**
     * Config form for cell R1#C1 of template T100 under model 9, shared by the tests that walk
     * through the check tab.
     */
    private static final String OPEN_T100 = "open tpo_formula_config templatenum=T100 templateid=100 cellkey=R1#C1 model=9";

    @Test
    void writesANewCheckRuleOfTheCellAndHandsItToTheCard() {
        HostRun host = new HostRun().data("formulas.json").run(OPEN_T100, "tab tabap check", "focus check_entryentity 0",
                "f7 checkrule", "click newrule", "cells A1", "cells B1", "click plus", "cells A1", "click bar_save");
        // The first save has no title or prompt, so it stops with this tip; the later set commands
        // run on the same open editor.
        assertEquals("保存失败，请填写提示语。", host.messages("tip").get(0));
        host.run("set title 进项校验", "set prompt 进项须大于零", "click bar_save");
        // A1 and B1 enter as {Q[...]} references joined by the plus operator; the name uses item
        // names, while the saved bill's formula holds keys R2#C1 and R1#C1 in the same order.
        assertEquals("{Q[进项]}+{Q[销售额]}", host.view().getModel().getValue("name"));
        long id = (Long) host.view().getModel().getValue("id");
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(id, "tpo_rule_check");
        // Expected: number JY001, the key formula, fittype BBXGZ, the prompt text as content, and
        // report item id 500 on the first entry row.
        assertEquals(Arrays.asList("JY001", "{Q[R2#C1]}+{Q[R1#C1]}", "BBXGZ", "进项须大于零", 500L),
                Arrays.asList(rule.getString("number"), rule.getString("formula"), rule.getString("fittype"),
                        rule.getString("content"), rule.getDynamicObjectCollection("entryentity").get(0).getLong("reportitem.id")));
        host.run("click bar_close");
        // After close, row 0 of the config form's checkrule column holds the rule just saved,
        // matched by id.
        assertEquals(id, ((DynamicObject) host.view().getModel().getValue("checkrule", 0)).getLong("id"));
    }

    @Test
    void operatorsGoToTheFocusedFieldAndClearEmptiesIt() {
        HostRun host = new HostRun().data("formulas.json").run("open tpo_formula_bz formulatype=fetch operateType=add fittype=TYXGZ model=9",
                "click leftparentheses", "click clr", "click if", "set prompt x", "click greaterequal");
        // leftparentheses puts "(" into the focused name, clr empties it again, and if writes
        // "if(" into both name and formula. Setting prompt then moves the focus, so greaterequal
        // appends ">=" to "x" there.
        assertEquals(Arrays.asList("if(", "if(", "x>="), Arrays.asList(host.view().getModel().getValue("name"),
                host.view().getModel().getValue("formula"), host.view().getModel().getValue("prompt")));
    }

    @Test
    void theBatchRuleListOffersReturnTypesZeroAndOneAndInsertsTheChosenField() {
        HostRun host = new HostRun().data("formulas.json").run("open tpo_formula_bz formulatype=fetch operateType=add fittype=TYXGZ model=9",
                "click batchruleset");
        host.fails("select 42"); // return type 2 is not offered
        // Row 41 is among the offered rows; ok inserts its field as an {R[...]} token, in key form
        // into formula and in named form into name.
        host.run("select 41", "ok");
        assertEquals(Arrays.asList("{R[N1#ent#fld]}", "{R[收入#实体_字段]}"),
                Arrays.asList(host.view().getModel().getValue("formula"), host.view().getModel().getValue("name")));
    }

    @Test
    void theTypedConstantIsInserted() {
        HostRun host = new HostRun().data("formulas.json").run("open tpo_formula_bz formulatype=fetch operateType=add fittype=TYXGZ model=9",
                "click constant", "set constant 100", "ok");
        // A typed constant becomes a {C[...]} token holding the value exactly as entered.
        assertEquals("{C[100]}", host.view().getModel().getValue("formula"));
    }

    @Test
    void aHyperlinkedRuleOpensForEditing() {
        HostRun host = new HostRun().data("formulas.json").run(OPEN_T100, "tab tabap check", "focus check_entryentity 0",
                "f7 checkrule", "link number 1");
        // Following the number hyperlink on row 1 of the picker makes the editor the current view
        // in place of the config form.
        assertEquals("tpo_formula_bz", host.view().getMeta().formId);
        // The rule's number and formula load into the editor, and the model field is disabled
        // while an existing rule is edited.
        assertEquals(Arrays.asList("K2", "{Q[R1#C1]}>=0", Boolean.FALSE),
                Arrays.asList(host.view().getModel().getValue("number"), host.view().getModel().getValue("formula"),
                        host.view().getEnableStates().get("model")));
    }

    @Test
    void anEditedRuleIsSavedInPlace() {
        HostRun host = new HostRun().data("formulas.json").run(OPEN_T100, "tab tabap check", "focus check_entryentity 0",
                "f7 checkrule", "link number 1", "set title 本项", "set prompt 须非负", "click bar_save");
        // 8002 is the rule behind row 1; the save rewrites that same bill, so only its title and
        // content change.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(8002L, "tpo_rule_check");
        assertEquals(Arrays.asList("本项", "须非负"), Arrays.asList(rule.getString("title"), rule.getString("content")));
    }
}
