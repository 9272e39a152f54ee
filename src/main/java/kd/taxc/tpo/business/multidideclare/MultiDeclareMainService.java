/*
 * Reads declare main records, either from the table named by a DeclareTable or from the TSCOO1 and
 * TSD001 main tables with filters built from a DeclareMainTableQueryDto, and works out a model
 * version per declare id. Lookups by id return 0L or null when no DeclareTable is given.
 * queryDeclareMainByIds and queryDeclareMainTable drop TSCOO1 records with a non-blank
 * sourcebillno. getModelVersionByIds uses that same field to pick a default version, which a route
 * configuration for the tcnfep tax app then overrides for two template types.
 */
package kd.taxc.tpo.business.multidideclare;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareMainTableQueryDto;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

import org.apache.commons.collections.CollectionUtils;

public class MultiDeclareMainService {

    public static Long queryDeclareMainId(DeclareTable declareTable, List<QFilter> filterList) {
        // Returns 0L both for a missing DeclareTable and for no matching row; filterList itself
        // must not be null.
        if (declareTable == null) {
            return 0L;
        }
        DynamicObject main = QueryServiceHelper.queryOne(declareTable.getMainTable(), "id",
                filterList.toArray(new QFilter[0]));
        return main == null ? 0L : main.getLong("id");
    }

    public static DynamicObject queryDeclareMainById(DeclareTable declareTable, Long sbbId) {
        if (declareTable == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(sbbId, declareTable.getMainTable());
    }

    public static boolean existDeclareMainById(DeclareTable declareTable, Long sbbId) {
        // Null inputs give false instead of reaching the query.
        if (declareTable == null || sbbId == null) {
            return false;
        }
        return QueryServiceHelper.exists(declareTable.getMainTable(), sbbId);
    }

    public static DynamicObject[] queryDeclareMainByIds(DeclareTable declareTable, List<Long> sbbIds) {
        if (declareTable == null) {
            return null;
        }
        // Only the TSCOO1 main table is filtered; records of any other main table come back
        // exactly as loaded.
        if(MultiTableEnum.TSCOO1.getDeclareMainTable().equals(declareTable.getMainTable())){
            // 剔除转报数据
            DynamicObject[] declares = BusinessDataServiceHelper.load(sbbIds.toArray(),
                    EntityMetadataCache.getDataEntityType(declareTable.getMainTable()));
            if(declares != null && declares.length > 0){
                // Records with a non-blank sourcebillno are left out, so the array can be shorter
                // than sbbIds.
                List<DynamicObject> result = Arrays.stream(declares).filter(v -> StringUtil.isBlank(v.getString("sourcebillno"))).collect(Collectors.toList());
                return result.toArray(new DynamicObject[result.size()]);
            }
            // An empty array, not null, when nothing loads.
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(sbbIds.toArray(),
                EntityMetadataCache.getDataEntityType(declareTable.getMainTable()));
    }

    /**
     * Always reads the TSCOO1 main table with every field, then applies the same sourcebillno
     * exclusion as queryDeclareMainByIds.
     */
    public static DynamicObject[] queryDeclareMainTable(DeclareMainTableQueryDto queryDto) {
        QFilter filter = doSetDeclareMainTableQFilter(queryDto);
        String selectProperties = MetadataUtil.getAllFieldToQuery(MultiTableEnum.TSCOO1.getDeclareMainTable());
        DynamicObject[] declares = BusinessDataServiceHelper.load(MultiTableEnum.TSCOO1.getDeclareMainTable(), selectProperties, new QFilter[]{filter});
        if(declares != null && declares.length > 0){
            // 剔除转报数据
            List<DynamicObject> result = Arrays.stream(declares).filter(v -> StringUtil.isBlank(v.getString("sourcebillno"))).collect(Collectors.toList());
            return result.toArray(new DynamicObject[result.size()]);
        }
        return new DynamicObject[0];
    }

    public static DynamicObject[] queryTsdTable(DeclareMainTableQueryDto queryDto) {
        QFilter filter = doSetDeclareMainTableQFilter(queryDto);
        String selectProperties = MetadataUtil.getAllFieldToQuery(MultiTableEnum.TSD001.getDeclareMainTable());
        // Same filter on the TSD001 main table, with no sourcebillno exclusion.
        return BusinessDataServiceHelper.load(MultiTableEnum.TSD001.getDeclareMainTable(), selectProperties, new QFilter[]{filter});
    }

    private static QFilter doSetDeclareMainTableQFilter(DeclareMainTableQueryDto queryDto) {
        // Starts from 1 = 1 so an empty query DTO matches every row; each non-empty criterion is
        // ANDed on.
        QFilter filter = new QFilter("1", "=", 1);
        //申报主体
        if (CollectionUtils.isNotEmpty(queryDto.getOrgIds())) {
            filter.and(new QFilter("org.id", "in", queryDto.getOrgIds()));
        }
        // 模板类型
        if (CollectionUtils.isNotEmpty(queryDto.getTypes())) {
            filter.and(new QFilter("templatetype.number", "in", queryDto.getTypes()));
        }
        // 创建时间
        if (ObjectUtils.isNotEmpty(queryDto.getCreateTime()) && queryDto.getCreateTime().length > 1) {
            if (queryDto.getCreateTime()[0] != null) {
                filter.and(new QFilter("createtime", ">=", queryDto.getCreateTime()[0]));
            }
            if (queryDto.getCreateTime()[1] != null) {
                filter.and(new QFilter("createtime", "<=", queryDto.getCreateTime()[1]));
            }
        }
        // 所属期间
        if (ObjectUtils.isNotEmpty(queryDto.getSbsq()) && queryDto.getSbsq().length > 1) {
            if (queryDto.getSbsq()[0] != null) {
                filter.and(new QFilter("skssqq", ">=", queryDto.getSbsq()[0]));
            }
            if (queryDto.getSbsq()[1] != null) {
                filter.and(new QFilter("skssqq", "<=", queryDto.getSbsq()[1]));
            }
        }

        // 所属期至
        if (queryDto.getSbsqz() != null) {
            filter.and(new QFilter("skssqz", "=", queryDto.getSbsqz()));
        }
        // 申报日期
        if (ObjectUtils.isNotEmpty(queryDto.getSbrq()) && queryDto.getSbrq().length > 1) {
            if (queryDto.getSbrq()[0] != null) {
                filter.and(new QFilter("sbrq", ">=", queryDto.getSbrq()[0]));
            }
            if (queryDto.getSbrq()[1] != null) {
                filter.and(new QFilter("sbrq", "<=", queryDto.getSbrq()[1]));
            }
        }
        // 缴款日期
        if (ObjectUtils.isNotEmpty(queryDto.getPayDate()) && queryDto.getPayDate().length > 1) {
            if (queryDto.getPayDate()[0] != null) {
                filter.and(new QFilter("paydate", ">=", queryDto.getPayDate()[0]));
            }
            if (queryDto.getPayDate()[1] != null) {
                filter.and(new QFilter("paydate", "<=", queryDto.getPayDate()[1]));
            }
        }
        //单据状态
        if (CollectionUtils.isNotEmpty(queryDto.getBillStatus())) {
            filter.and(new QFilter("billstatus", "in", queryDto.getBillStatus()));
        }
        if (CollectionUtils.isNotEmpty(queryDto.getDeclareStatus())) {
            filter.and(new QFilter("declarestatus", "in", queryDto.getDeclareStatus()));
        }
        if (CollectionUtils.isNotEmpty(queryDto.getPayStatus())) {
            filter.and(new QFilter("paystatus", "in", queryDto.getPayStatus()));
        }
        return filter;
    }


    /**
     * 根据申报表ID，获取单据模型
     */
    public static Map<Long, String> getModelVersionByIds(List<Long> ids){
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(MultiTableEnum.TSCOO1.getDeclareMainTable(), "id,sourcebillno,templatetype.number as type", new QFilter[]{filter});
        // Default per id: a blank sourcebillno gives MODEL3, otherwise MODEL2; ids not found in
        // the table get no entry.
        Map<Long, String> modelVersionMap = (Map) dynamicObjects.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> (StringUtil.isBlank(v.getString("sourcebillno")) ?  ModelVersionEnum.MODEL3.getVersion() : ModelVersionEnum.MODEL2.getVersion())));

        // 按 tcnfep 的路由配置版本设置对应类型申报数据的单据模型
        QFilter taxappidFilter = new QFilter("taxappid", "=", "tcnfep");
        DynamicObjectCollection tpoSbmodelRouteConfs =
            QueryServiceHelper.query("tpo_sbmodel_route_conf","id,taxappid,version", new QFilter[]{taxappidFilter});
        // With no tcnfep route configuration the sourcebillno defaults stand.
        if (EmptyCheckUtils.isNotEmpty(tpoSbmodelRouteConfs)) {
            // Only the first configuration row is used when several exist.
            DynamicObject tpoSbmodelRouteConf = tpoSbmodelRouteConfs.get(0);
            String version = tpoSbmodelRouteConf.getString("version");
            // Only the exact string "3.0" selects MODEL3; any other or null version selects
            // MODEL2.
            String modelVersion = "3.0".equals(version) ? ModelVersionEnum.MODEL3.getVersion() : ModelVersionEnum.MODEL2.getVersion();
            List<String> tcnfepTypes = Lists.newArrayList("kjqysds","dkdj");
            for (DynamicObject dynamicObject : dynamicObjects) {
                String type = dynamicObject.getString("type");
                // The override applies only to the kjqysds and dkdj types and replaces the
                // sourcebillno default; a dkdj record with sourcebillno set starts as MODEL2 and
                // becomes MODEL3 when the configured version is "3.0".
                if (tcnfepTypes.contains(type)) {
                    modelVersionMap.put(dynamicObject.getLong("id"), modelVersion);
                }
            }
        }
        return modelVersionMap;
    }
}
