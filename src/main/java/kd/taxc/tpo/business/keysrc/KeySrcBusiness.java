/*
 * Reads the type field of one tpo_keytaxsrc record by id through a single-row query that fetches
 * only that field, so callers get a plain string rather than a loaded entity.
 */
package kd.taxc.tpo.business.keysrc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 重点税源业务
 */
public class KeySrcBusiness {

    public static final String KEY_TAX_SRC_ENTITY = "tpo_keytaxsrc";

    /**
     * 查询上级的类型
     * @param id 上级id
     * @return 上级的类型；无此记录时为 null
     */
    public static String queryParentType(Long id) {
        DynamicObject parent = QueryServiceHelper.queryOne(KEY_TAX_SRC_ENTITY, "type", new QFilter[]{new QFilter("id", "=", id)});
        return parent == null ? null : parent.getString("type");
    }
}
