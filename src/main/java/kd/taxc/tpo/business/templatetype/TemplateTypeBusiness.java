/*
 * Static pass-throughs that return a template type record by number or by id from TemplateTypeDao.
 */
package kd.taxc.tpo.business.templatetype;

import kd.bos.dataentity.entity.DynamicObject;

public class TemplateTypeBusiness {

    public static DynamicObject queryTemplateTypeByNumber(String number){
        return TemplateTypeDao.queryTemplateTypeByNumber(number);
    }

    public static DynamicObject queryTemplateTypeById(String id){
        return TemplateTypeDao.queryTemplateTypeById(id);
    }
}
