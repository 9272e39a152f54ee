/*
 * Drives tpo_template_list: marking a template general, opening its applicability conditions
 * dialog, and deleting a template. Effects are checked by reloading tpo_template records or
 * counting rule and dynamic-row records. Rows are chosen with select, actions run with click, and
 * confirmations are answered with answer yes.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 1-J3: the template list (6001 X1 general 2024, 6002 X2 from 2024-06 with conditions, both xfs). */
class MultiDiTemplateListPluginTest {

    /**
     * Reloads the template by id, so each assert sees the stored state.
     */
    private static DynamicObject template(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tpo_template");
    }

    @Test
    void marksATemplateGeneralAndClearsTheOverlappingOne() {
        HostRun host = new HostRun().data("spread.json").run("open tpo_template_list", "select 6002", "click generalbtn");
        assertEquals("确认要切换为通用吗？ ", host.messages("confirm").get(0));
        host.run("answer yes");
        assertEquals("标识通用成功", host.messages("success").get(0));
        // 6001 loses general, 6002 gains it with its conditions cleared, and its number stays X2.
        assertFalse(template(6001).getBoolean("general"));
        assertTrue(template(6002).getBoolean("general"));
        assertNull(template(6002).get("conditionjson"));
        assertEquals("X2", template(6002).getString("number"));
    }

    @Test
    void listActionsNeedOneRowAndAGeneralTemplateTakesNoConditions() {
        HostRun host = new HostRun().data("spread.json").run("open tpo_template_list", "click filterconfig", "select 6001 6002",
                "click generalbtn", "select 6001", "click filterconfig");
        // filterconfig with no row, generalbtn with two rows, and filterconfig on the general 6001
        // each end in one of these tips.
        assertEquals("[请选择要执行的数据。, 请选择一条数据。, 通用模板不可以配置适用性，请先切换通用标识。]", host.messages("tip").toString());
        assertEquals(3, host.runtime().listRows(host.view()).size());
    }

    @Test
    void conditionsComeBackFromTheDialogAndRulesGoWithTheTemplate() {
        HostRun host = new HostRun().data("spread.json").run("open tpo_template_list", "select 6002", "click filterconfig");
        // The dialog gets the tax main form as its entity and the template's stored filter JSON.
        assertTrue(host.output().contains("tpo_tcvat_filtercondition Modal {\"entityNumber\":\"tctb_tax_main_form\",\"filterJson\":\"{\\\"a\\\":1}\"}"));
        Map<String, Object> data = new HashMap<>();
        data.put("filtervalue", "{\"b\":2}");
        data.put("filterdescription", "纳税人类型=一般");
        host.view().returnDataToParent(data);
        host.run("close");
        // The dialog's description goes to filtercondition and its value to conditionjson.
        assertEquals("纳税人类型=一般", template(6002).getString("filtercondition"));
        assertEquals("{\"b\":2}", template(6002).getString("conditionjson"));
        host.run("select 6001", "click tbldel");
        // Deleting 6001 also removes its fetch links and dynamic-row records.
        assertEquals(0, QueryServiceHelper.query("tpo_template_rule_fetch", "id", new QFilter("template.id", "=", 6001L).toArray()).size());
        assertEquals(0, QueryServiceHelper.query("bdtaxr_template_dynrow", "id", new QFilter("template_id", "=", 6001L).toArray()).size());
        // The fetch link of template 5001 is left in place.
        assertEquals(1, QueryServiceHelper.query("tpo_template_rule_fetch", "id", new QFilter("template.id", "=", 5001L).toArray()).size());
    }
}
