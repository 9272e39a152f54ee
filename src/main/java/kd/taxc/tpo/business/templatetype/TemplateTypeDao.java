/*
 * Loads one tpo_template_type record whose number or id field equals the given key, through
 * BusinessDataServiceHelper.loadSingle. A null or empty key skips the query and returns a new
 * empty DynamicObject, so blank input never reaches the database.
 */
package kd.taxc.tpo.business.templatetype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TemplateTypeDao {

    /**
     * Entity name shared by both lookups.
     */
    public static final String TEMPLATE_TYPE_ENTITY = "tpo_template_type";

    public static DynamicObject queryTemplateTypeByNumber(String number){
        if(StringUtil.isEmpty(number)){
            return new DynamicObject();
        }
        QFilter filter = new QFilter("number","=",number);
        return BusinessDataServiceHelper.loadSingle(TEMPLATE_TYPE_ENTITY, new QFilter[]{filter});
    }

    public static DynamicObject queryTemplateTypeById(String id){
        if(StringUtil.isEmpty(id)){
            return new DynamicObject();
        }
        QFilter filter = new QFilter("id","=",id);
        return BusinessDataServiceHelper.loadSingle(TEMPLATE_TYPE_ENTITY, new QFilter[]{filter});
    }

}
