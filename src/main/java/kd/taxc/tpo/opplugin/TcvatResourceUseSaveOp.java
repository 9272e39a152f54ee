/*
 * Registers a validator that, on save, rejects each resource-use record whose validity range is
 * reversed or overlaps another record. For each entity in the batch it compares start with end,
 * then queries the stored tpo_tcvat_resource_use records outside the batch, adds the batch's other
 * entities, and flags the entity if any of those ranges intersects its own. A missing end date on
 * either side is read as a far-future end.
 */
package kd.taxc.tpo.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 资源使用信息保存校验
 */
public class TcvatResourceUseSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 获取操作标识
                String operateKey = this.getOperateKey();
                // Only the save operation is checked, for every data entity in the batch.
                if ("save".equals(operateKey)){
                    DynamicObject[] dataEntities = e.getDataEntities();
                    if (ArrayUtils.isNotEmpty(dataEntities)){
                        // Ids of the whole batch, gathered once and used in every per-entity query
                        // filter.
                        List<Long> batchIds = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toList());
                        for (int i = 0; i < dataEntities.length; i++) {
                            DynamicObject dyo = dataEntities[i];
                            Date startDate = dyo.getDate("startdate");
                            Date endDate = dyo.getDate("enddate");
                            // A missing end date is treated as open-ended, so the start-after-end
                            // check can only fail against an explicit end.
                            if (null == endDate) endDate = DateUtils.stringToDate("2999-12-31 23:59:59");
                            if (startDate.after(endDate)) {
                                this.addFatalErrorMessage(getDataEntities()[i], ResManager.loadKDString("有效期起不能晚于有效期止，请重新选择。", "TcvatResourceUseSaveOp_1", "taxc-tpo", new Object[]{}));
                            }
                            // Excludes the stored versions of the records being saved so an edit is not
                            // flagged against itself. It is compared with every other resource-use
                            // record and with the other records in the batch.
                            QFilter idFilter = new QFilter("id", "not in", batchIds);
                            // This query runs once for each entity in the batch, with the same
                            // filter each time.
                            DynamicObjectCollection resource_use = QueryServiceHelper.query("tpo_tcvat_resource_use", "startdate,enddate", new QFilter[]{idFilter});
                            List<DynamicObject> others = new ArrayList<>(resource_use);
                            for (int j = 0; j < dataEntities.length; j++) {
                                if (j != i) others.add(dataEntities[j]);
                            }
                            Date finalEndDate = endDate;
                            // 与其他记录的有效期存在交集
                            List<DynamicObject> fillingList = (List<DynamicObject>) others.stream().filter(f -> {
                                Date end = f.getDate("enddate");
                                // Other records without an end date are open-ended too; this limit
                                // has no time part, unlike the one used for the entity's own end.
                                if (null == end) end = DateUtils.stringToDate("2999-12-31");
                                boolean startDateBoolen = startDate.after(end);
                                boolean enddateBoolean = finalEndDate.before(f.getDate("startdate"));
                                // Ranges count as disjoint only when one lies strictly after the
                                // other, so sharing a boundary instant counts as an overlap.
                                if (startDateBoolen || enddateBoolean) {
                                    return false;
                                } else {
                                    return true;
                                }
                            }).collect(Collectors.toList());
                            // One error is added per entity however many records it overlaps;
                            // batch entities are compared both ways, so two overlapping entities
                            // in one batch each get an error.
                            if (fillingList.size() > 0) this.addFatalErrorMessage(getDataEntities()[i], ResManager.loadKDString("有效期内已存在记录，请修改有效期起止范围。", "TcvatResourceUseSaveOp_0", "taxc-tpo", new Object[]{}));
                        }
                    }
                }

            }
        });
    }
}
