/*
 * Opens the stamp-duty item list with and without an org filter and reads its rows through the
 * host runtime. The second test opens the list from a parent form through a ListShowParameter to
 * check the path where the org has no items.
 */
package kd.taxc.tpo.formplugin.yhs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.HostRun;

/** Job 7-18: the stamp-duty items kept for an org. */
class YhsTaxSourceAddListPluginTest {

    @Test
    void listsTheOrgsItemsWithTheirDates() {
        // With orgid=100 one row is expected; the same list opened again with no params shows
        // three, so the org param is what narrows the list.
        HostRun host = new HostRun().data("articles.json").run("open tpo_yhs_taxsource_add orgid=100 orgName=A公司");
        DynamicObjectCollection rows = host.runtime().listRows(host.view());
        assertEquals(1, rows.size());
        DynamicObject r1 = rows.get(0);
        assertEquals(901L, r1.getLong("id"));
        // %tF formats the date as yyyy-MM-dd.
        assertEquals("2024-12-31", String.format("%tF", r1.getDate("endDate")));
        host.run("open tpo_yhs_taxsource_add");
        assertEquals(3, host.runtime().listRows(host.view()).size());
    }

    @Test
    void anOrgWithoutItemsIsToldOnTheParent() {
        HostRun host = new HostRun().data("articles.json").run("open tpo_taxdeduction");
        FormView parent = host.view();
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("tpo_yhs_taxrate");
        p.setFormId("tpo_yhs_taxsource_add");
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", 101L);
        params.put("orgName", "B公司");
        p.setCustomParams(params);
        // For org 101 the list closes itself at once, and the error carrying the org's name lands
        // in the host's messages.
        FormView list = host.runtime().open(p, parent);
        assertTrue(list.isClosed());
        assertEquals("【B公司】未维护印花税税目，请先在基础设置进行维护。", host.messages("error").get(0));
    }
}
