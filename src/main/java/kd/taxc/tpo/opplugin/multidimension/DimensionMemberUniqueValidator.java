/*
 * Rejects records whose dimension members intersect those of another record of the same entity.
 * validate first compares every record in the batch with every other one, then compares each with
 * the stored records loaded by one query. Both passes go through checkDynObjectDuplicate, which
 * applies the exclusion rules and then the period and dimension tests. The operation key decides
 * whether disabled or unconfirmed records are skipped, and the constructor flag decides whether
 * periods matter. Each conflicting pair adds a fatal error to the record being checked.
 */
package kd.taxc.tpo.opplugin.multidimension;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.business.multidideclare.DimensionMemberBusiness;
import kd.taxc.tpo.business.multidideclare.DimensionMemberRelationService;
import kd.taxc.tpo.common.enums.DimensionComparisonTypeEnum;

public class DimensionMemberUniqueValidator extends AbstractValidator {

    /**
     * Set once by the constructor. When false, checkDateRangeDuplicate reports every pair as
     * overlapping, so only the dimensions decide.
     */
    private boolean isCheckDataRange = false;

    public DimensionMemberUniqueValidator(boolean isCheckDataRange) {
        this.isCheckDataRange = isCheckDataRange;
    }

    @Override
    public void validate() {
        if (EmptyCheckUtils.isEmpty(dataEntities)) {
            return;
        }

        //批量先过滤出拟保存的是否存在维度重复
        checkDimensionMemberDuplicateInMemory();

        //在拿当前的维度和数据库里面已经存在的维度进行比较，看是否有冲突
        checkDimensionMemberUniqueInDb();
    }

    /**
     * 检查待保存数据，维度不能交集
     */
    public void checkDimensionMemberDuplicateInMemory() {
		// Snapshot of all batch records, including the one being checked. That self pair is
		// dropped by the id test in checkDynObjectDuplicate.
		List<DynamicObject> objs = Stream.of(dataEntities).map(v -> v.getDataEntity()).collect(Collectors.toList());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject currentObj = dataEntity.getDataEntity();
			if (isNeedCheckDataStatus() && !isVolidData(currentObj)) {
				continue;
			}
			objs.stream().forEach(obj -> {
				// Passing null skips the stored-record exclusion. Pairs are checked in both
				// directions, so when records A and B intersect, A gets an error naming B and B
				// gets one naming A.
				if (checkDynObjectDuplicate(currentObj, obj, null)) {
					addFatalErrorMessage(dataEntity, buildErrorMessage(currentObj, obj));
				}
			});
		}
    }

    /**
     * 检查待保存数据，在数据库里面看是否存在维度配置交错
     */
    public void checkDimensionMemberUniqueInDb() {
        //在修改的情况下需要排除当前修改的数据
        List<Long> excludeIds = Stream.of(dataEntities)
                .map(v -> v.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
		// 直接查有效的数据，上面已经校验过数据重复的问题了
		String selectProperties = isCheckDataRange
				? "id,number,name,enable,status,startdate,enddate,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid"
				: "id,number,name,enable,status,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid";
		// Added for templates because checkDynObjectDuplicate compares templatetype.id, which
		// neither fixed field list contains.
		if ("tpo_multi_template".equals(this.entityKey)) {
			selectProperties += ",templatetype.id";
		}
		// No id list is passed here, and every returned row is compared with each batch record.
		List<DynamicObject> dbObjs = DimensionMemberBusiness.queryEnableDimensionObjectByEntityIdAndIds(this.entityKey,
				null, selectProperties);
		// 从数据库里面捞取出数据后，需要依次比较
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject currentObj = dataEntity.getDataEntity();
			if (isNeedCheckDataStatus() && !isVolidData(currentObj)) {
				// 已确认的数据才做校验
				continue;
			}
			dbObjs.stream().forEach(obj -> {
				// Stored copies of records in this batch are excluded by id, since the in-memory
				// pass already compared their new values.
				if (checkDynObjectDuplicate(currentObj, obj, excludeIds)) {
					addFatalErrorMessage(dataEntity, buildErrorMessage(currentObj, obj));
				}
			});
		}
    }

    /**
     * Tests run from cheapest to costliest. The && on the last line means the dimension
     * collections are built only when the periods intersect.
     */
    private boolean checkDynObjectDuplicate(DynamicObject currentObj, DynamicObject obj, List<Long> excludeIds) {
        //校验的时候需要排除自己的数据
        if (currentObj.getLong("id") == obj.getLong("id")) {
            return false;
        }
        //模板类型不同的模板不需要校验维度
        if ("tpo_multi_template".equals(this.entityKey)
                && !Objects.equals(currentObj.getString("templatetype.id"), obj.getString("templatetype.id"))){
            return false;
        }
        //排除当前正在保存的数据
        if (EmptyCheckUtils.isNotEmpty(excludeIds) && excludeIds.contains(obj.getLong("id"))){
            return false;
        }
        //非有效数据不校验；启用操作不校验数据状态
        if (isNeedCheckDataStatus() && (!isVolidData(currentObj) || !isVolidData(obj))) {
            return false;
        }
        return checkDateRangeDuplicate(currentObj, obj) && checkDimensionMemberDuplicate(currentObj, obj);
    }

    private boolean isNeedCheckDataStatus() {
    	// For the enable operation the enable and status filters are skipped, so records are
    	// compared whatever their state.
    	if ("enable".equals(this.getOperateKey())) {
    		return false;
		}
    	return true;
	}

	/**
     * 是否有效数据，启用并且是已确认数据
     *
     * @param object 数据对象
     * @return 是否有效数据
     */
    private boolean isVolidData(DynamicObject object) {
        // Both conditions must hold: enable is "1" and status is "C". A disabled confirmed record,
        // or an enabled unconfirmed one, counts as not valid.
        return "1".equals(object.getString("enable")) && "C".equals(object.getString("status"));
    }

    /**
     * 检查是否开始结束日期有交集
     *
     * @param currentObj 当前对象
     * @param obj        比较对象
     * @return 是否有交集
     */
    private boolean checkDateRangeDuplicate(DynamicObject currentObj, DynamicObject obj) {
        if (!isCheckDataRange) {
            return true;
        }

        String[] dateRangeFields = getDateRangeFields();
        Date s1 = currentObj.getDate(dateRangeFields[0]);
        Date e1 = currentObj.getDate(dateRangeFields[1]);
        // The start goes through getDayFirst and a non-null end through getDayLast. A null end
        // stays null instead of being passed to getDayLast.
        s1 = DateUtils.getDayFirst(s1);
        e1 = e1 != null ? DateUtils.getDayLast(e1) : null;

        Date s2 = obj.getDate(dateRangeFields[0]);
        Date e2 = obj.getDate(dateRangeFields[1]);
        s2 = DateUtils.getDayFirst(s2);
        e2 = e2 != null ? DateUtils.getDayLast(e2) : null;
        // Overlap is reported only when getIntersectionDate returns a non-null result for the two
        // adjusted ranges.
        if (DateUtils.getIntersectionDate(s1, e1, s2, e2) != null) {
            return true;
        }
        return false;
    }

    private String[] getDateRangeFields() {
        return new String[]{"startdate", "enddate"};
    }

    /**
     * 检查维度是否有交集
     *
     * @param currentObj 当前对象
     * @param obj        比较对象
     * @return 是否有交集
     */
    private boolean checkDimensionMemberDuplicate(DynamicObject currentObj, DynamicObject obj) {
        DimensionCollectionVo dimensionA = DimensionMemberBusiness.getDimensionByDynObject(currentObj);
        DimensionCollectionVo dimensionB = DimensionMemberBusiness.getDimensionByDynObject(obj);
        // Each record's dimension entries are turned into a DimensionCollectionVo, and the two are
        // compared in INTERSECTS mode.
        return DimensionMemberRelationService.compareDimension(dimensionA, dimensionB, DimensionComparisonTypeEnum.INTERSECTS);
    }

    private String buildErrorMessage(DynamicObject currentObj, DynamicObject obj) {
        // The message names the checked record first and the conflicting one second, using their
        // number fields.
        return String.format(ResManager.loadKDString("%1$s和%2$s的维度配置存在交集。", "DimensionMemberUniqueValidator_0", "taxc-tpo"),
                currentObj.getString("number"),
                obj.getString("number"));
    }
}
