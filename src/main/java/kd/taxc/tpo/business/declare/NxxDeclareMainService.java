/*
 * Reads declaration main records of the tcvat_nsrxx entity by several routes: org, period and
 * declare type; a single id; a list of ids; the first id that matches given filters; and a
 * list-screen query with optional filters over all fields. queryLastDeclareMainWithinTaxPeriod
 * builds on queryDeclareMain and prefers a record whose period matches the request exactly,
 * otherwise the one with the latest skssqz. getModelVersionByIds labels each found id with the
 * MODEL2 version. All methods are static and share no state.
 */
package kd.taxc.tpo.business.declare;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareMainDataParamsDto;
import kd.taxc.bdtaxr.common.dto.DeclareMainTableQueryDto;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

import org.apache.commons.collections.CollectionUtils;

public class NxxDeclareMainService {

    public static DynamicObject[] queryDeclareMain(DeclareMainDataParamsDto mainParams) {
        QFilter[] qFilters;
        // A null tax type throws NullPointerException in the string switch. Every tax type is
        // filtered by org, period and declare type.
        switch (mainParams.getTaxType()) {
            case "qysds":
                qFilters = doSetQysdsNxxFilters(mainParams);
                break;
            default:
                qFilters = doSetQysdsNxxFilters(mainParams);
        }

        // Only the listed fields are loaded, which are enough for the period comparison in
        // queryLastDeclareMainWithinTaxPeriod.
        return BusinessDataServiceHelper.load("tcvat_nsrxx", "id,org,skssqq,skssqz,type,billstatus", qFilters);
    }

    public static Long queryDeclareMainId(List<QFilter> filterList) {
        DynamicObject obj = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", filterList.toArray(new QFilter[0]));
        // 0L, not null, is returned when nothing matches. When several records match, only one id
        // is read.
        return obj == null ? 0L : obj.getLong("id");
    }

    /**
     * 根据申报主表主键获取二期申报数据
     *
     * @param sbbId 申报表主键
     * @return 二期主表数据
     */
    public static DynamicObject queryDeclareMainById(Long sbbId) {
        return BusinessDataServiceHelper.loadSingle(sbbId, "tcvat_nsrxx");
    }

    public static DynamicObject[] queryDeclareMainByIds(List<Long> sbbIds) {
        // Loads complete records through the entity type metadata rather than a field list.
        return BusinessDataServiceHelper.load(sbbIds.toArray(), EntityMetadataCache.getDataEntityType("tcvat_nsrxx"));
    }

    private static QFilter[] doSetQysdsNxxFilters(DeclareMainDataParamsDto mainParams) {
        QFilter orgFilter = new QFilter("org", QCP.equals, mainParams.getOrgId());
        // Only periods lying inside the requested range match. Example: a request from 1 Jan to 31
        // Dec matches a record from 1 Apr to 30 Jun, but not one from 1 Dec to 31 Jan of the next
        // year.
        QFilter dateFilter = new QFilter("skssqq", QCP.large_equals, mainParams.getStartDate()).and(new QFilter("skssqz", QCP.less_equals, mainParams.getEndDate()));
        QFilter typeFilter = new QFilter("type", QCP.equals, mainParams.getDeclareType());
        return new QFilter[]{orgFilter, dateFilter, typeFilter};
    }

    /**
     * 获取含有指定的时间段的最新的一张申报表
     *
     * @param mainParams 申报表查询对象
     * @return 最新的一张申报表
     */
    public static DynamicObject queryLastDeclareMainWithinTaxPeriod(DeclareMainDataParamsDto mainParams) {

        // 查询这个期间内的申报表
        DynamicObject[] mianObjs = NxxDeclareMainService.queryDeclareMain(mainParams);

        // null is returned when no record lies within the period.
        if (mianObjs.length == 0) {
            return null;
        }

        // 判断是否包含一个完全相等的期间
        Optional<DynamicObject> first = Arrays.stream(mianObjs).filter(o -> isTaxPeriodEquals(mainParams, o)).findFirst();
        if (first.isPresent()) {
            return first.get();
        }

        // 查询离指定期间内的最新一次申报
        DynamicObject mainObj = mianObjs[0];
        // The comparison uses a strict "after", so on equal end dates the record that comes first
        // in load order is kept. Example: end dates 31 Mar, 30 Jun, 30 Jun keep the first 30 Jun
        // record.
        for (DynamicObject obj : mianObjs) {
            if (obj.getDate("skssqz").after(mainObj.getDate("skssqz"))) {
                mainObj = obj;
            }
        }


        return mainObj;
    }

    private static boolean isTaxPeriodEquals(DeclareMainDataParamsDto mainParams, DynamicObject obj) {
        return mainParams.getStartDate().equals(obj.getDate("skssqq")) && mainParams.getEndDate().equals(obj.getDate("skssqz"));
    }

    /**
     * 根据申报主表主键批量获取模型版本
     *
     * @param ids 申报主表主键
     * @return Map<申报主表主键, 模型版本>
     */
    public static Map<Long, String> getModelVersionByIds(List<Long> ids) {
        QFilter filter = new QFilter("id", QCP.in, ids);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{filter});
        // The version is fixed as MODEL2 for every found id. Ids missing from tcvat_nsrxx have no
        // entry in the map.
        return dynamicObjects.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> ModelVersionEnum.MODEL2.getVersion()));
    }

    /**
     * 申报主表列表界面的数据查询，需要查询所有字段
     *
     * @param queryDto 申报表查询对象
     * @return 主表数据
     */
    public static DynamicObject[] queryDeclareMainTable(DeclareMainTableQueryDto queryDto) {
        QFilter filter = doSetDeclareMainTableQFilter(queryDto);
        String selectProperties = MetadataUtil.getAllFieldToQuery("tcvat_nsrxx");
        return BusinessDataServiceHelper.load("tcvat_nsrxx", selectProperties, new QFilter[]{filter});
    }

    private static QFilter doSetDeclareMainTableQFilter(DeclareMainTableQueryDto queryDto) {
        // The always-true "1 = 1" seed gives the optional conditions below a filter to be joined
        // onto.
        QFilter filter = new QFilter("1", QCP.equals, 1);
        if (CollectionUtils.isNotEmpty(queryDto.getOrgIds())) {
            filter.and(new QFilter("org.id", QCP.in, queryDto.getOrgIds()));
        }
        if (CollectionUtils.isNotEmpty(queryDto.getTypes())) {
            filter.and(new QFilter("type", QCP.in, queryDto.getTypes()));
        }
        // A range is applied only when the array holds at least two elements. Each bound is
        // checked for null on its own, so an open-ended range is possible, and any elements beyond
        // the second are ignored.
        if (ObjectUtils.isNotEmpty(queryDto.getCreateTime()) && queryDto.getCreateTime().length > 1) {
            if (queryDto.getCreateTime()[0] != null) {
                filter.and(new QFilter("createtime", QCP.large_equals, queryDto.getCreateTime()[0]));
            }
            if (queryDto.getCreateTime()[1] != null) {
                filter.and(new QFilter("createtime", QCP.less_equals, queryDto.getCreateTime()[1]));
            }
        }
        // Both sbsq bounds restrict the period start skssqq, whereas sbsqz below must equal the
        // period end skssqz exactly.
        if (ObjectUtils.isNotEmpty(queryDto.getSbsq()) && queryDto.getSbsq().length > 1) {
            if (queryDto.getSbsq()[0] != null) {
                filter.and(new QFilter("skssqq", QCP.large_equals, queryDto.getSbsq()[0]));
            }
            if (queryDto.getSbsq()[1] != null) {
                filter.and(new QFilter("skssqq", QCP.less_equals, queryDto.getSbsq()[1]));
            }
        }
        if (queryDto.getSbsqz() != null) {
            filter.and(new QFilter("skssqz", QCP.equals, queryDto.getSbsqz()));
        }
        if (ObjectUtils.isNotEmpty(queryDto.getSbrq()) && queryDto.getSbrq().length > 1) {
            if (queryDto.getSbrq()[0] != null) {
                filter.and(new QFilter("sbrq", QCP.large_equals, queryDto.getSbrq()[0]));
            }
            if (queryDto.getSbrq()[1] != null) {
                filter.and(new QFilter("sbrq", QCP.less_equals, queryDto.getSbrq()[1]));
            }
        }
        if (ObjectUtils.isNotEmpty(queryDto.getPayDate()) && queryDto.getPayDate().length > 1) {
            if (queryDto.getPayDate()[0] != null) {
                filter.and(new QFilter("paydate", QCP.large_equals, queryDto.getPayDate()[0]));
            }
            if (queryDto.getPayDate()[1] != null) {
                filter.and(new QFilter("paydate", QCP.less_equals, queryDto.getPayDate()[1]));
            }
        }
        if (CollectionUtils.isNotEmpty(queryDto.getBillStatus())) {
            filter.and(new QFilter("billstatus", QCP.in, queryDto.getBillStatus()));
        }
        if (CollectionUtils.isNotEmpty(queryDto.getDeclareStatus())) {
            filter.and(new QFilter("declarestatus", QCP.in, queryDto.getDeclareStatus()));
        }
        if (CollectionUtils.isNotEmpty(queryDto.getPayStatus())) {
            filter.and(new QFilter("paystatus", QCP.in, queryDto.getPayStatus()));
        }
        return filter;
    }

}
