// Stand-in for the base module's AdminDivisionUtils: only what the project calls, written from its callers.
// Reads administrative divisions (bd_admindivision) from the host store by number (the division code).
package kd.taxc.bdtaxr.common.util.admindivision;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdminDivisionUtils {

    private AdminDivisionUtils() {
    }

    /** The division with this code (id, number, name, level, parent), or null. */
    public static DynamicObject getObject(String code) {
        if (code == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_admindivision", "id,number,name,level,parent",
                new QFilter[]{new QFilter("number", QCP.equals, code)});
    }
}
