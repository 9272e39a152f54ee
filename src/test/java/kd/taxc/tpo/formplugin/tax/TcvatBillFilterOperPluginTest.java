/*
 * Tests the filter-condition dialog for the entity passed as entityNumber. On OK the dialog
 * returns a map with filtervalue, the condition as JSON, and filterdescription, its readable text;
 * on cancel it returns nothing. Passing that JSON back as filterJson restores the same condition.
 * The last test checks which fields of tctb_tax_main_form the grid offers, their captions and
 * their allowed compare types.
 */
package kd.taxc.tpo.formplugin.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.HostRun;

/** Job 7-1: the filter-condition dialog. */
class TcvatBillFilterOperPluginTest {

    @Test
    void buildsAConditionAndHandsBackItsJsonAndText() {
        HostRun host = new HostRun().data("articles.json")
                .run("open tpo_tcvat_assist_setting entityNumber=tctb_tax_main", "filter filtergridap taxpayertype 17 ybnsr");
        // The dialog is captured before ok, because once it closes host.view() no longer points at
        // it.
        FormView dialog = host.view();
        host.run("ok");
        Map<?, ?> back = (Map<?, ?>) dialog.getReturnData();
        assertEquals("纳税人类型 等于 ybnsr", back.get("filterdescription"));
        String json = (String) back.get("filtervalue");
        assertTrue(json.contains("\"fieldName\":\"taxpayertype\""));

        host.run("open tpo_tcvat_assist_setting entityNumber=tctb_tax_main", "filter filtergridap taxpayertype 17 ybnsr");
        FormView cancelled = host.view();
        host.run("click btncancel");
        assertTrue(cancelled.isClosed());
        // Cancel closes the dialog with null return data, not an empty map.
        assertNull(cancelled.getReturnData());
    }

    @Test
    void aSavedConditionGivenAsJsonIsShownAgain() {
        HostRun host = new HostRun().data("articles.json")
                .run("open tpo_tcvat_assist_setting entityNumber=tctb_tax_main", "filter filtergridap taxpayertype 17 ybnsr");
        FormView first = host.view();
        // The first dialog's JSON is quoted into the open command of a second dialog, which must
        // rebuild the same condition from it.
        host.run("ok").run("open tpo_tcvat_assist_setting entityNumber=tctb_tax_main filterJson='"
                + ((Map<?, ?>) first.getReturnData()).get("filtervalue") + "'");
        FormView again = host.view();
        host.run("ok");
        assertEquals("纳税人类型 等于 ybnsr", ((Map<?, ?>) again.getReturnData()).get("filterdescription"));
    }

    @Test
    void anEmptyGridHandsBackEmptyStrings() {
        HostRun host = new HostRun().data("articles.json").run("open tpo_tcvat_assist_setting entityNumber=tctb_tax_main");
        FormView dialog = host.view();
        host.run("ok");
        // With no condition set, both returned values are empty strings rather than null.
        assertEquals("", ((Map<?, ?>) dialog.getReturnData()).get("filtervalue"));
        assertEquals("", ((Map<?, ?>) dialog.getReturnData()).get("filterdescription"));
    }

    @Test
    void taxMainFormColumnsAreWhitelistedRenamedAndTrimmed() {
        HostRun host = new HostRun().data("articles.json").run("open tpo_tcvat_filtercondition entityNumber=tctb_tax_main_form");
        List<Map<String, Object>> columns = ((FilterGrid) host.view().getControl("filtergridap")).getFilterColumns();
        Map<String, Map<String, Object>> byName = columns.stream()
                .collect(Collectors.toMap(c -> (String) c.get("fieldName"), c -> c));
        // registertype itself and number are not offered, whereas registertype.name is offered
        // under its own caption.
        assertFalse(byName.containsKey("registertype"));
        assertFalse(byName.containsKey("number"));
        assertEquals("法人/业主身份信息(退役士兵)", byName.get("retiredsoldiers").get("fieldCaption"));
        assertEquals("登记注册类型名称", byName.get("registertype.name").get("fieldCaption"));
        // Each column's allowed compare-type ids are compared as a sorted set.
        assertEquals("[105, 106]", ids(byName.get("prelevyrate")));
        assertEquals("[17, 34, 67, 83]", ids(byName.get("registeraddress.fullname")));
        assertEquals("[17, 34, 58, 59, 60, 67, 83]", ids(byName.get("taxoffice.name")));
        assertEquals("[17, 34, 67, 83, 105, 106]", ids(byName.get("taxpayertype")));
        // The metadata maps property registeraddress to the alias fregisteraddress.
        assertEquals("fregisteraddress", EntityMetadataCache.getDataEntityType("tctb_tax_main_form")
                .getProperty("registeraddress").getAlias());
    }

    @SuppressWarnings("unchecked")
    private static String ids(Map<String, Object> column) {
        // Ids are parsed to integers and collected into a TreeSet, so they sort numerically and
        // any repeats collapse.
        return new TreeSet<>(((List<CompareTypeDto>) column.get("compareTypes")).stream()
                .map(CompareTypeDto::getId).map(Integer::valueOf).collect(Collectors.toList())).toString();
    }
}
