/*
 * Refreshes copied multi-template data from the source records it points to, then saves the
 * result. syncTemplateByIds first brings the templates up to date, then the sheets they list, then
 * the relation-config records tied to those sheets, keyed by entity id. Each group goes through
 * syncBaseData, which pairs every copy with its source through "sourcebill.id" and copies over the
 * fields that MultiTemplateSyncEnum lists for that entity, plus dimension data when the enum asks
 * for it. All the refreshed objects are then saved together inside a new transaction.
 */
package kd.taxc.tpo.business.multidideclare;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.changemodel.CommonDataBusiness;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.common.enums.MultiTemplateSyncEnum;

public class MultiTemplateSyncService {

    private static final Log logger = LogFactory.getLog(MultiTemplateSyncService.class);

    /**
     * A null or empty id list returns without loading or saving anything.
     */
    public static void syncTemplateByIds(List<Long> templateIds) {
        if (EmptyCheckUtils.isEmpty(templateIds)) {
            return;
        }
        //拿到最新的数据
        DynamicObject[] templates = syncBaseData("tpo_multi_template", templateIds.toArray());
        List<Long> sheetIds = MultiTemplateBusiness.queryTemplateSheetIdsByIds(templateIds);
        // When no template lists a sheet, the templates are saved on their own, outside the
        // transaction used below.
        if (EmptyCheckUtils.isEmpty(sheetIds)) {
            //直接保存模板
            saveDynimacObjects(templates);
            return;
        }
        DynamicObject[] sheets = syncBaseData("tpo_sheet", sheetIds.toArray());
        Map<String, Set<Long>> sheetRelationsConfigIdMap = MultiSheetBusiness.querySheetRelationsConfigBySheetIds(sheetIds);
        Map<String, DynamicObject[]> sheetRelationConfigMap = new HashMap<>(10);
        if (EmptyCheckUtils.isNotEmpty(sheetRelationsConfigIdMap)) {
            // Each entity id maps to the ids of its records that need a refresh; entities where
            // syncBaseData finds nothing are left out of the map, so nothing is saved for them.
            sheetRelationsConfigIdMap.forEach((entityId,billIds)->{
                DynamicObject[] dynamicObjects = syncBaseData(entityId, billIds.toArray());
                if (EmptyCheckUtils.isNotEmpty(dynamicObjects)){
                    sheetRelationConfigMap.put(entityId, dynamicObjects);
                }
            });
        }
        //到这里需要保存所有的表单同步的数据
        try (TXHandle h = TX.requiresNew()) {
            try {
                //保存数据
                saveDynimacObjects(templates);
                saveDynimacObjects(sheets);
                sheetRelationConfigMap.values().forEach(dynamicObjects -> {
                    saveDynimacObjects(dynamicObjects);
                });
            } catch (Exception e) {
                logger.error("模板同步失败：{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                h.markRollback();
                throw new KDBizException(ResManager.loadKDString("模板同步失败，具体原因请查看日志。", "MultiTemplateSyncService_0", "taxc-tpo", new Object[0]));
            }
        }
    }

    /**
     * Returns null when none of the given ids load, which saveDynimacObjects then skips. A copy
     * whose source is not found keeps its old values but is still returned, and is still saved.
     */
    private static DynamicObject[] syncBaseData(String entityId, Object[] xBillIDs) {
        MultiTemplateSyncEnum templateSyncEnum = MultiTemplateSyncEnum.geTemplateSyncEnum(entityId);
        DynamicObject[] xBills = CommonDataBusiness.loadByIds(Lists.newArrayList(xBillIDs), entityId);
        if (EmptyCheckUtils.isEmpty(xBills)) {
            return null;
        }
        List<Long> sourceBillIDs = Stream.of(xBills).map(bill -> bill.getLong("sourcebill.id")).collect(Collectors.toList());
        DynamicObject[] srcBills = CommonDataBusiness.load(sourceBillIDs, entityId);
        // Indexes the sources by id so that each copy can find its own source in one lookup.
        Map<Long, DynamicObject> srcBillMap = Stream.of(srcBills).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        for (DynamicObject xbill : xBills) {
            DynamicObject srcBill = srcBillMap.get(xbill.getLong("sourcebill.id"));
            if (srcBill == null) {
                continue;
            }
            //同步数据头
            syncBaseDataHead(xbill, srcBill, templateSyncEnum.getSyncFields());
            //判断是否需要同步维度信息
            if (templateSyncEnum.isSyncDimension()) {
                // The dimension settings are read from the source and written onto the copy alone,
                // wrapped as a one-element list.
                DimensionCollectionVo dimensionMemberIdMap = DimensionMemberService.getDimensionByDynObject(srcBill);
                DimensionMemberService.setDynamicObjectsDimension(Lists.newArrayList(xbill), dimensionMemberIdMap);
            }
        }
        return xBills;
    }

    /**
     * 同步单据头数据
     *
     * @param xbill
     * @param srcBill
     * @param syncFields
     */
    private static void syncBaseDataHead(DynamicObject xbill, DynamicObject srcBill, List<String> syncFields) {
        //拿到数据后，同步数据最新数据
        DataEntityPropertyCollection properties = xbill.getDynamicObjectType().getProperties();
        // Only properties that are both on the copy's type and named in syncFields are
        // overwritten; all other fields keep the copy's own values.
        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty prop = properties.get(i);
            if (syncFields.contains(prop.getName())) {
                xbill.set(prop.getName(), srcBill.get(prop.getName()));
                if (prop instanceof LargeTextProp) {
                    // A large text field's "_tag" companion (its full text) is taken over too.
                    xbill.set(prop.getName() + "_tag", srcBill.get(prop.getName() + "_tag"));
                }
            }
        }
        // The copy is stamped with the current user and time, through setValue, so that types
        // lacking these fields are simply passed over.
        setValue(xbill, "modifier", UserServiceHelper.getCurrentUserId());
        setValue(xbill, "modifytime", new Date(System.currentTimeMillis()));
    }


    /**
     * 保存数据
     *
     * @param dynamicObjects
     */
    private static void saveDynimacObjects(DynamicObject[] dynamicObjects) {
        // Arrays that the empty check rejects, such as the null from syncBaseData, are skipped so
        // that no empty save is issued.
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            SaveServiceHelper.save(dynamicObjects);
        }
    }


    /**
     * Does nothing when the object is null or its type has no such property, instead of failing on
     * the set.
     */
    private static void setValue(DynamicObject dynamicObject, String field, Object value) {
        if (dynamicObject == null || !dynamicObject.containsProperty(field)) {
            return;
        }
        dynamicObject.set(field, value);
    }
}
