/*
 * Checks that an industry code's taxationsysid follows its country. Setting country 9001 fills in
 * tax system 9011, and clearing the country leaves the value in place. Imports of type overridenew
 * fill the field from the country number, while imports of type update leave it alone.
 */
package kd.taxc.tpo.formplugin.industrycode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 6-J13: an industry code's tax system follows its country, on edit and on import. */
class IndustryCodeEditTest {

    /**
     * Returns the pk of the taxationsysid reference, or null when it is empty.
     */
    private static Object taxSystem(HostRun host) {
        DynamicObject sys = host.view().getModel().getDataEntity().getDynamicObject("taxationsysid");
        return sys == null ? null : sys.getPkValue();
    }

    /**
     * Reads back the stored taxationsysid of the row with that number after an import.
     */
    private static long imported(String number) {
        return QueryServiceHelper.queryOne("tpo_industrycode", "taxationsysid", new QFilter[]{new QFilter("number", "=", number)})
                .getLong("taxationsysid");
    }

    @Test
    void settingTheCountryTakesItsBuiltInTaxSystemAndClearingItKeepsIt() {
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_industrycode", "set country 9001");
        assertEquals(9011L, taxSystem(host));
        // Clearing the country does not clear the tax system already taken.
        host.run("set country null");
        assertEquals(9011L, taxSystem(host));
    }

    @Test
    void importsFillTheTaxSystemByCountryNumber() {
        new HostRun().data("taxrate.json").run("import tpo_industrycode examples/taxrate-import.json overridenew");
        assertEquals(9011L, imported("A01"));
        // B01 gets no tax system from its country, so the stored value reads as 0.
        assertEquals(0L, imported("B01"));
    }

    @Test
    void otherImportTypesLeaveTheTaxSystemAlone() {
        // The update type leaves taxationsysid unfilled, so get returns null.
        new HostRun().data("taxrate.json").run("import tpo_industrycode examples/taxrate-import.json update");
        assertNull(QueryServiceHelper.queryOne("tpo_industrycode", "taxationsysid", new QFilter[]{new QFilter("number", "=", "A01")})
                .get("taxationsysid"));
    }
}
