/*
 * Checks the tax business category picker over taxrate.json. picker opens it for one taxpayer type
 * and org 100. The list holds the rows of the general table in force, with the rates and methods
 * of a matching conditional table merged in. OK returns the selected row, or keeps the list open
 * with an error when the selection cannot share one rule.
 */
package kd.taxc.tpo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.HostRun;

/** Job 6-J1: the tax business category picker over the rate table in force, with merged rates. */
class TaxRateDateFilterPluginTest {

    private static HostRun picker(String taxpayerType) {
        return new HostRun().data("taxrate.json").run("open tpo_tcvat_taxrateentry taxpayertype=" + taxpayerType + " org_id=100");
    }

    @Test
    void listsTheGeneralTableWithMergedRatesAndReturnsOneRow() {
        HostRun host = picker("ybnsr");
        DynamicObjectCollection rows = host.runtime().listRows(host.view());
        // Three rows come from the general table in force.
        assertEquals(3, rows.size());
        DynamicObject e1 = rows.get(0);
        // The stored row holds rates and methods as plain text joined by 、.
        assertEquals("9%、13%", e1.getString("taxrate"));
        assertEquals("按3%简易征收、一般计税", e1.getString("taxmethod"));
        Map<String, Object> shown = host.runtime().shownCells(host.view(), e1);
        // The shown cells differ from the stored ones: each method is put in 【】 with the general
        // method first, and 3% is added to the rate text.
        assertEquals("【一般计税】【按3%简易征收】", shown.get("taxmethod"));
        assertEquals("9%、13%、3%", shown.get("taxrate"));
        assertEquals("【一般计税】", host.runtime().shownCells(host.view(), rows.get(1)).get("taxmethod"));
        // The list view is kept so that it can be checked as closed after OK.
        FormView list = host.view();
        host.run("select 95011", "ok");
        assertTrue(list.isClosed());
        assertTrue(host.output().contains("returned: [{\"name\":\"销售货物\",\"primaryKeyValue\":95011}]"));
    }

    @Test
    void selectionsThatCannotShareARuleKeepTheListOpen() {
        // There are two refused selections in turn: 95011 with 95013 breaks the first rule and
        // 95011 with 95012 breaks the second. Each refusal leaves the list open, so the next
        // selection can run.
        HostRun host = picker("ybnsr").run("select 95011 95013", "ok", "select 95011 95012", "ok");
        List<String> errors = host.messages("error");
        assertEquals("货物类和加工修理修配服务税收业务类型不允许同时选择，请分别配置规则。", errors.get(0));
        assertEquals("所选的税收业务分类没有相同的税率, 请重新选择。", errors.get(1));
        assertTrue(!host.view().isClosed());
    }

    @Test
    void withNoGeneralTableInForceTheListIsEmpty() {
        // No general table is in force for xgmnsr, so nothing is listed.
        HostRun host = picker("xgmnsr");
        assertTrue(host.runtime().listRows(host.view()).isEmpty());
    }

    @Test
    void aConditionalTableThatDoesNotMatchTheOrgMergesNothing() {
        // Org 200 does not meet the conditional table's condition, so the first row keeps only
        // 13%.
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_tcvat_taxrateentry taxpayertype=ybnsr org_id=200");
        assertEquals("13%", host.runtime().listRows(host.view()).get(0).getString("taxrate"));
    }
}
