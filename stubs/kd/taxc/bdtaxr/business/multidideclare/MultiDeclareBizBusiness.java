// Stand-in for the base module's MultiDeclareBizBusiness: only what the project calls, written from its callers.
// Loads single declaration records by id from the host store: the third-version head (main table of
// MultiTableEnum.TSCOO1), a history snapshot (tpo_history_sbb) and a tax-bureau copy
// (bdtaxr_taxbureau_sbb). An id not in the store gives null.
package kd.taxc.bdtaxr.business.multidideclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

public class MultiDeclareBizBusiness {

    private MultiDeclareBizBusiness() {
    }

    public static DynamicObject queryMultiDeclareById(Long id) {
        return loadIfPresent(MultiTableEnum.TSCOO1.getDeclareMainTable(), id);
    }

    public static DynamicObject queryMultiHisDecalreById(Long id) {
        return loadIfPresent("tpo_history_sbb", id);
    }

    public static DynamicObject queryTaxBureauById(Long id) {
        return loadIfPresent("bdtaxr_taxbureau_sbb", id);
    }

    private static DynamicObject loadIfPresent(String entityNumber, Long id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, entityNumber);
    }
}
