/*
 * Drives the shared-rule download confirm dialog through HostRun scripts on the taxrate.json data
 * set, then checks the returned message, the rule copies and the tpo_download_history rows. The
 * download helper opens the dialog with the rule ids, sets the organisations and the private rule
 * type, and clicks OK. It returns the same host, so a second download runs on the first one's
 * results.
 */
package kd.taxc.tpo.business.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 6-J14: shared rules downloaded into organisations through the confirm dialog. */
class RuleServiceTest {

    private static HostRun download(HostRun host, String rules, String orgs) {
        return host.run("open tpo_rule_download_confirm rule='" + rules + "'", "set org " + orgs, "set ruletype private", "click btnok");
    }

    @Test
    void copiesTheRuleForGeneralTaxpayersAndSkipsSmallScaleOnes() {
        // Org 100 gets one private copy, and org 200, a small-scale taxpayer, is skipped with a
        // note.
        HostRun host = download(new HostRun().data("taxrate.json"), "[9401]", "100,200");
        assertTrue(host.output().contains("returned: \"规则：“进项抵扣规则”下载成功。\\n“小规模分公司”组织为小规模纳税人，无需下载自用的“进项抵扣规则”。\\n\""));
        DynamicObjectCollection copies = QueryServiceHelper.query("tcvat_rule_deduct", "org,ruletype,enable,number", null);
        assertEquals(1, copies.size());
        assertEquals(100L, copies.get(0).getLong("org"));
        assertEquals("private", copies.get(0).getString("ruletype"));
        DynamicObjectCollection history = QueryServiceHelper.query("tpo_download_history", "org,issuccess,number", null);
        // History rows come in org order: success 1 with the rule's number for the copy, then 0
        // for the skipped org; the source rule's dowloadhistory becomes "1".
        assertEquals(1, history.get(0).getInt("issuccess"));
        assertEquals("VAT-RULE-INPUT-001", history.get(0).getString("number"));
        assertEquals(0, history.get(1).getInt("issuccess"));
        assertEquals("1", QueryServiceHelper.queryOne("tpo_rule", "dowloadhistory", null).getString("dowloadhistory"));
    }

    @Test
    void aSecondDownloadFindsTheCopyAndAnUnknownGroupIsBadData() {
        // On the second run, rules 9401 and 9403 report that they already exist and 9402 reports a
        // data-format error, so each entity still has one copy and history holds four rows over
        // both runs.
        HostRun host = download(download(new HostRun().data("taxrate.json"), "[9401,9403]", "100"), "[9401,9402,9403]", "100");
        assertTrue(host.output().contains("returned: \"规则：“进项抵扣规则”已存在。\\r规则：“未知规则”数据格式错误。\\n规则：“进项转出规则”已存在。\\r\""));
        assertEquals(1, QueryServiceHelper.query("tcvat_rule_deduct", "id", null).size());
        assertEquals(1, QueryServiceHelper.query("tcvat_rule_rollout", "id", null).size());
        assertEquals(4, QueryServiceHelper.query("tpo_download_history", "id", null).size());
    }

    @Test
    void withoutOrganisationsNothingIsDownloaded() {
        // Clicking OK with no organisation chosen raises an error asking for an organisation.
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_rule_download_confirm rule='[9401]'", "click btnok");
        assertEquals("请选择组织。", host.messages("error").get(0));
    }
}
