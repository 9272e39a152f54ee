/*
 * Checks the declaration services against records loaded from services.json. It covers entry
 * summaries per declaration, the sync type per template type, the two-way mapping between second-
 * and third-version cell keys, and the lookups of declaration headers by period.
 */
package kd.taxc.tpo.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.DeclareMainDataParamsDto;
import kd.taxc.bdtaxr.common.dto.DeclareMainTableQueryDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tpo.HostRun;

/** Jobs 8-J1..J4: second-version declaration entries, sync type, cell mapping and header lookups. */
class DeclareServicesTest {

    /**
     * Builds one expected entry line with the same keys the service returns; zerodeclare is
     * compared as the string true or false.
     */
    private static Map<String, Object> line(Long taxtypeId, String name, int amount, int seq, String zero) {
        Map<String, Object> m = new HashMap<>();
        m.put("taxtypeId", taxtypeId);
        m.put("taxtypeName", name);
        m.put("bqybtse", new BigDecimal(amount));
        m.put("sequence", seq);
        m.put("zerodeclare", zero);
        return m;
    }

    @Test
    void entrySummaryFollowsTheInputIds() {
        new HostRun().data("services.json");
        // Results follow the input order, one per id, including an id with no declaration entries.
        List<Map<String, Object>> result = new DeclareEntryService().batchQueryDeclareEntry(Arrays.asList(101L, 102L, 109L, 104L, 105L));
        assertEquals(Arrays.asList(line(20L, "增值税", 1000, 1, "true"), line(22L, "城市维护建设税", 70, 3, "true")), result.get(0).get("entry"));
        assertEquals(Collections.singletonList(line(21L, "企业所得税", 250, 0, "false")), result.get(1).get("entry"));
        assertEquals(109L, result.get(2).get("sbbId"));
        // For 109 the id is still echoed under sbbId, but entry is null rather than an empty list.
        assertNull(result.get(2).get("entry"));
        assertEquals(Collections.singletonList(line(null, "印花税", 150, 0, "false")), result.get(3).get("entry"));
        assertEquals(Collections.singletonList(line(null, "财务报表", 0, 0, "false")), result.get(4).get("entry"));
    }

    @Test
    void syncTypeOnlyFromAnEnabledConfigOfTheTypeNumber() {
        new HostRun().data("services.json");
        assertEquals("2", DeclareSyncConfBusinessService.getSyncTypeBytemplateType("zzsybnsr"));
        // A type number without a matching enabled config gives an empty string, not null.
        assertEquals("", DeclareSyncConfBusinessService.getSyncTypeBytemplateType("kjqysds"));
    }

    @Test
    void cellMappingPairsEveryRowWithEveryColumnBothWays() {
        new HostRun().data("services.json");
        Map<String, String> second = new HashMap<>();
        second.put("tcvat_ybnsr_zb#1#bqs", "R001#C01");
        second.put("tcvat_ybnsr_zb#1#bnlj", "R001#C02");
        second.put("tcvat_nsrxx#1#nsrsbh", "tpo_declare_main_tsc#nsrsbh");
        // One requested key yields all three pairs: the two R001 cells and the nsrxx header pair.
        assertEquals(second, DeclareSyncConfBusinessService.getReportItemsMappingBySecondVersion(Collections.singletonList("tcvat_ybnsr_zb#1#bqs")));
        Map<String, String> third = new HashMap<>();
        second.forEach((k, v) -> third.put(v, k));
        // The third-version lookup gives the same pairs with key and value swapped.
        assertEquals(third, DeclareSyncConfBusinessService.getReportItemsMappingByThirdVersion(Collections.singletonList("R001#C01")));
        assertEquals(Collections.singletonMap("tcvat_nsrxx#1#nsrsbh", "tpo_declare_main_tsc#nsrsbh"),
                DeclareSyncConfBusinessService.getReportItemsMappingBySecondVersion(Collections.singletonList("other#2#x")));
        second.remove("tcvat_nsrxx#1#nsrsbh");
        // By template id the header pair is left out, and template 902 has no mapping.
        assertEquals(second, DeclareSyncConfBusinessService.getReportItemsMappingByTemplate2Id(901L));
        assertTrue(DeclareSyncConfBusinessService.getReportItemsMappingByTemplate2Id(902L).isEmpty());
    }

    @Test
    void lastDeclarationPrefersTheExactPeriodThenTheLatestInside() {
        new HostRun().data("services.json");
        DeclareMainDataParamsDto dto = new DeclareMainDataParamsDto();
        dto.setTaxType("qysds");
        dto.setOrgId(100L);
        dto.setDeclareType("qysds_a");
        dto.setStartDate(DateUtils.stringToDate("2024-01-01"));
        dto.setEndDate(DateUtils.stringToDate("2024-12-31"));
        // For the whole year the record found is 102; narrowing the end to June gives 103.
        assertEquals(102L, NxxDeclareMainService.queryLastDeclareMainWithinTaxPeriod(dto).getLong("id"));
        dto.setEndDate(DateUtils.stringToDate("2024-06-30"));
        assertEquals(103L, NxxDeclareMainService.queryLastDeclareMainWithinTaxPeriod(dto).getLong("id"));
        dto.setStartDate(DateUtils.stringToDate("2025-01-01"));
        // A start after the end finds nothing and gives null.
        assertNull(NxxDeclareMainService.queryLastDeclareMainWithinTaxPeriod(dto));
        // No match gives 0 rather than null.
        assertEquals(0L, NxxDeclareMainService.queryDeclareMainId(Collections.singletonList(new QFilter("type", "=", "x"))));
        // Unknown id 9 is simply absent from the version map.
        assertEquals(Collections.singletonMap(101L, "2.0"), NxxDeclareMainService.getModelVersionByIds(Arrays.asList(101L, 9L)));
        DeclareMainTableQueryDto query = new DeclareMainTableQueryDto();
        query.setOrgIds(Collections.singletonList(100L));
        query.setTypes(Collections.singletonList("qysds_a"));
        // The sbsq range has a null second element and sbsqz is set separately; only record 103
        // matches.
        query.setSbsq(new Date[]{DateUtils.stringToDate("2024-01-01"), null});
        query.setSbsqz(DateUtils.stringToDate("2024-03-31"));
        DynamicObject[] table = NxxDeclareMainService.queryDeclareMainTable(query);
        assertEquals(1, table.length);
        assertEquals(103L, table[0].getLong("id"));
    }
}
