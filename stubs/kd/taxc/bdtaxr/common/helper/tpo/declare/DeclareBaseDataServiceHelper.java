// Stand-in for the base module's DeclareBaseDataServiceHelper: only what the project calls, written from its callers.
// Reads declaration models (tpo_model) from the host store.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class DeclareBaseDataServiceHelper {

    private DeclareBaseDataServiceHelper() {
    }

    /** The id (Long) of the tpo_model with this number; a failed result with null data when there is none. */
    public static TaxResult<Long> queryModelIdByNumber(String number) {
        DynamicObject model = QueryServiceHelper.queryOne("tpo_model", "id", new QFilter[]{new QFilter("number", QCP.equals, number)});
        if (model == null) {
            return TaxResult.fail("tpo_model " + number + " not found");
        }
        return TaxResult.success(model.getLong("id"));
    }
}
