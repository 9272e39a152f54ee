// Stand-in for the host's BaseDataServiceHelper. Base data control is kept plain here: an org
// sees the base data it created, i.e. the rows whose "createorg" reference is that org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** The filter on entityNumber's rows that the org may use. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        if (orgId == null) {
            throw new IllegalArgumentException("BaseDataServiceHelper.getBaseDataFilter: orgId is null");
        }
        return new QFilter("createorg.id", "=", orgId);
    }
}
