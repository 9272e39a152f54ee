/*
 * Adds a save-time validator that checks each record's start and end dates. It then queries the
 * other records of the same entity with the same type and template, and rejects the record if
 * their validity ranges overlap, treating a missing end date as the current time. A record that
 * passes has its header values copied into fields on every "subtable" row. getFieldName gives the
 * base class the field name "end".
 */
package kd.taxc.tpo.formplugin.qysds;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.common.utils.AbstractEndDateUpdateSavePlugin;

public class DiscountProjSaveOp extends AbstractEndDateUpdateSavePlugin {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            public void validate() {
                // The label lets the overlap loop below jump to the next entity once an error is
                // recorded, so each record gets at most one overlap error and skips the row
                // copying.
                entities:
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    String type = currentObj.getString("type");
                    Date start = currentObj.getDate("start");
                    Date end = currentObj.getDate("end");
                    String template = currentObj.getString("template");
                    // 设置同1个时间点，是可以的
                    if (null != end && start.after(end)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("模板生效开始时间不能晚于结束时间.","DiscountProjSaveOp_0", "taxc-tpo",new Object[0]));
                        // Skip only this entity; the rest of the batch is still validated.
                        continue;
                    }
                    boolean endTimeIsNull = false;
                    if (null == end) {
                        endTimeIsNull = true;
                        // An open end is replaced by the current time only for the overlap check;
                        // endTimeIsNull keeps the fact so the copied end stays null.
                        end = new Date();
                    }
                    Object id = currentObj.get("id");
                    // 查询同1个模板、 下 1个类型
                    DynamicObjectCollection colls = QueryServiceHelper.query(currentObj.getDataEntityType().getExtendName()
                            , "id,start,end", new QFilter[]{
                                    new QFilter("type", "=", type),
                                    new QFilter("template", "=", template)
                            });
                    for (DynamicObject exist : colls) {
                        // The record's own stored version is skipped by id, so saving an existing
                        // record again does not collide with itself.
                        if (id.equals(exist.get("id"))) {
                            continue;
                        }
                        Date existStart = exist.getDate("start");
                        Date existEnd = exist.getDate("end");
                        if (null == existEnd) {
                            existEnd = new Date();
                        }
                        // 判断2个时间区间是否有重叠
                        if (null != existStart && (!existStart.after(end)) && (!existEnd.before(start))) {
                            //“模板生效时间段已经有模板，请修改有效期起、止日期.”;
                            addErrorMessage(dataEntity, ResManager.loadKDString("模板生效时间段已经有模板，请修改有效期起、止日期.","DiscountProjSaveOp_1", "taxc-tpo",new Object[0]));
                            continue entities;
                        }
                    }
                    DynamicObjectCollection subColls = currentObj.getDynamicObjectCollection("subtable");
                    for (DynamicObject dynamicObject : subColls) {
                        // Each row receives "1", "C", the template, the type, the start and the
                        // end (null if open-ended) in its copy fields, and only after all checks
                        // passed.
                        dynamicObject.set("enablecopy", "1");
                        dynamicObject.set("statuscopy", "C");
                        dynamicObject.set("templatecopy", currentObj.get("template"));
                        dynamicObject.set("typecopy", type);
                        dynamicObject.set("startcopy",start);
                        dynamicObject.set("endcopy",endTimeIsNull ? null : end);
                        dynamicObject.set("templatecopy", currentObj.get("template"));
                    }

                }
            }
        });
    }

    @Override
    protected String getFieldName() {
        // The base class receives "end" as the name of the field it works with.
        return "end";
    }
}
