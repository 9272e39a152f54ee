// Stand-in for the base module's TaxationsysMappingEnum: only what the project calls, written from its callers.
// Taxation systems. The id of a taxation system is store data (bd_taxationsys): getId() reads the
// record whose number is the constant's name (CHN, the country code the project uses for China).
package kd.taxc.bdtaxr.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public enum TaxationsysMappingEnum {
    CHN;

    /** The id of the bd_taxationsys record numbered name(); null when the store has none. */
    public Long getId() {
        DynamicObject sys = QueryServiceHelper.queryOne("bd_taxationsys", "id",
                new QFilter[]{new QFilter("number", "=", name())});
        return sys == null ? null : sys.getLong("id");
    }
}
