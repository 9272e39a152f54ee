/*
 * Looks up dimension definitions (entity tpo_dimension), the names of dimension members, and the
 * member ids that a dimension table's rows refer to. It uses the platform's ORM loaders, plus raw
 * SQL on the taxc route for the reference lookup. Every method is static and keeps no state, so
 * calls may come in any order. Custom dimensions travel as keys of the form
 * "tpo_co_dimension_member:<number>": getDimensionMapByBizObjects splits such keys to query by
 * number and rebuilds them as result keys, and getDimensionMemberAliasMap sends any such type to
 * the single tpo_co_dimension_member entity.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;

import org.apache.commons.compress.utils.Lists;

public class DimensionMemberDao {

    private final static Log logger = LogFactory.getLog(DimensionMemberDao.class);

    /**
     * 加载实体的维度数据，ids 非空时按 id 过滤
     */
    public static List<DynamicObject> queryDimensionObjectByEntiyNumberAndIds(String entityNumber, List<Object> ids) {
        // A "1 = 1" filter matches every row, so null or empty ids load the whole entity rather
        // than nothing.
        QFilter filter = new QFilter("1", "=", 1);
        if (EmptyCheckUtils.isNotEmpty(ids))
            filter = new QFilter("id", "in", ids);
        String selectProperties = "id,number,name,enable,status,dimensionentry,dimensionentry.dimensiontype,"
                + "dimensionentry.dimensiontype.id,dimensionentry.dimensiontype.number,"
                + "dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,"
                + "dimensionentry.dimensiontype.bizobject.id,"
                + "dimensionentry.dimensiontype.bizobject.number,"
                + "dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid";

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityNumber, selectProperties,
                new QFilter[]{filter});
        // An empty load yields a new mutable list, never null.
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            return Lists.newArrayList();
        }
        return Arrays.stream(dynamicObjects).collect(Collectors.toList());
    }

    /**
     * Same loading rule as the method above, but the caller chooses the selected fields.
     */
    public static List<DynamicObject> queryDimensionObjectByEntityNumberAndIds(String entityNumber,
                                                                               List<Object> ids, String selectProperties) {
        QFilter filter = new QFilter("1", "=", 1);
        if (EmptyCheckUtils.isNotEmpty(ids)) {
            filter = new QFilter("id", "in", ids);
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityNumber, selectProperties,
                new QFilter[]{filter});
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            return Lists.newArrayList();
        }
        return Arrays.stream(dynamicObjects).collect(Collectors.toList());
    }

    public static Map<String, Map<String, String>> getDimensionMemberAliasMap(DimensionCollectionVo dimensionVoList) {
        Map<String, Map<String, String>> dimensionMemberMap = new HashMap<>(10);
        dimensionVoList.getDimensions().forEach(dimensionVo -> {
            // Members are fetched per dimension by their ids, one query per dimension in the
            // collection.
            QFilter qFilter = new QFilter("id", "in", dimensionVo.getDimensionMember());
            // A type such as "tpo_co_dimension_member:area" queries the shared
            // tpo_co_dimension_member entity by id, while results stay keyed by the full type
            // string, so each prefixed type keeps its own inner map.
            DynamicObjectCollection coll = QueryServiceHelper.query(dimensionVo.getDimensionType().startsWith("tpo_co_dimension_member") ? "tpo_co_dimension_member" : dimensionVo.getDimensionType(), "id,name", new QFilter[]{qFilter});
            coll.stream().forEach(object -> {
                // The inner map is created only when a row comes back, so a dimension with no
                // matching members gets no entry in the outer map.
                Map<String,String> memberMap = dimensionMemberMap.computeIfAbsent(dimensionVo.getDimensionType(), v -> new HashMap<>(10));
                memberMap.put(object.getString("id"),object.getString("name"));
            });
        });
        return dimensionMemberMap;
    }

    public static Map<String, Map<String, String>> getDimensionMemberAliasMap(Map<String, List<Object>> dimensionMemberIdMap) {
        DimensionCollectionVo dimensionVoList = new DimensionCollectionVo(dimensionMemberIdMap);
        return getDimensionMemberAliasMap(dimensionVoList);
    }

    public static Map<String, DynamicObject> getDimensionMapByBizObjects(Set<String> bizObjects) {

        // Prefixed entries must carry a colon: "tpo_co_dimension_member:area" contributes the
        // number "area".
        Set<String> commendDimensionNumber = bizObjects.stream().filter(bizObject -> bizObject.startsWith("tpo_co_dimension_member"))
                .map(bizObject -> bizObject.split(":")[1]).collect(Collectors.toSet());

        Set<String> dimensionNumber = bizObjects.stream().filter(bizObject ->
                        !bizObject.startsWith("tpo_co_dimension_member"))
                .collect(Collectors.toSet());
        // Plain business objects are matched on bizobject.
        QFilter qFilter = new QFilter("bizobject", "in", dimensionNumber);
        if (CollectionUtils.isNotEmpty(commendDimensionNumber)) {
            // Prefixed entries are matched by number under the shared tpo_co_dimension_member
            // business object, added as an alternative condition.
            qFilter.or(new QFilter("bizobject", "=", "tpo_co_dimension_member").and(new QFilter("number", "in", commendDimensionNumber)));
        }
        DynamicObject[] dimensionObjs = BusinessDataServiceHelper.load("tpo_dimension", "id,number,name,bizobject,bizobject.number", new QFilter[]{qFilter});
        if (EmptyCheckUtils.isNotEmpty(dimensionObjs)) {
            // Keys mirror the input form: a dimension whose bizobject.number is
            // tpo_co_dimension_member and whose number is "area" maps to
            // "tpo_co_dimension_member:area", others map to their bizobject number; on duplicate
            // keys the first loaded object wins.
            return Arrays.stream(dimensionObjs)
                    .collect(Collectors.toMap(k -> k.getString("bizobject.number").startsWith("tpo_co_dimension_member") ? "tpo_co_dimension_member:" + k.getString("number") : k.getString("bizobject.number"), v -> v,(v1,v2) ->v1));
        }
        // No match returns an immutable empty map.
        return Collections.emptyMap();
    }

    public static List<DynamicObject> queryEnableDimensionObjectByEntityIdAndIds(String entityNumber, List<Object> ids, String selectProperties) {
        // Only records with enable "1" and status "C" are loaded; ids narrow this further, and
        // null or empty ids mean all such records.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        if (EmptyCheckUtils.isNotEmpty(ids)) {
            filter.and(new QFilter("id", "in", ids));
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityNumber, selectProperties,
                new QFilter[]{filter});
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            return Lists.newArrayList();
        }
        return Arrays.stream(dynamicObjects).collect(Collectors.toList());
    }

    public static DynamicObject[] queryDimensionsByNumbers(List<String> numbers) {
        // The given values are matched against bizobject, not against the dimension's own number.
        QFilter qFilter = new QFilter("bizobject", "in", numbers);
        DynamicObject[] dimensionObjs = BusinessDataServiceHelper.load("tpo_dimension", "id,number,name,bizobject,bizobject.number", new QFilter[]{qFilter});
        return dimensionObjs;
    }

    /**
     * 查询字典的编码，用来获取字典的id
     *
     * @param entityNumber
     * @param codes
     */
    public static DynamicObject[] queryDimensionBaseDataByCodes(String entityNumber, List<String> codes) {
        QFilter qFilter = new QFilter("code", "in", codes);
        // The loader's array is returned as is, with no empty-result handling here.
        DynamicObject[] dimensionObjs = BusinessDataServiceHelper.load(entityNumber, "id,code", new QFilter[]{qFilter});
        return dimensionObjs;
    }

    /**
     * 查询字典的名称，用来获取显示字典名称
     *
     * @param entityNumber
     * @param ids
     * @param selectProperties
     */
    public static DynamicObject[] queryDimensionBaseDataByIds(String entityNumber, List<Object> ids, String selectProperties, String orderby) {
        QFilter qFilter = new QFilter("id", "in", ids);
        // orderby is passed straight to the loader to sort the returned records.
        DynamicObject[] dimensionObjs = BusinessDataServiceHelper.load(entityNumber, selectProperties, new QFilter[]{qFilter}, orderby);
        return dimensionObjs;
    }

    /**
     * 查询被引用的维度成员内码
     */
    public static List<Long> queryReferencedDimensionMembers(String dimensionType, String dimensionTableName,
                                                             String dimensionDetailTableName) {
        // 查询某维度的id
        DynamicObject[] load = BusinessDataServiceHelper.load("tpo_dimension", "id",
                new QFilter[]{new QFilter("bizobject.number", "=", dimensionType)});
        // No dimension for the type gives an empty list; if several match, only the first id is
        // used.
        if (EmptyCheckUtils.isEmpty(load)) {
            return Collections.emptyList();
        }
        long dimensionTypeId = load[0].getLong("id");

        // 结果中查询关联的内码list
        List<Object> entryIds = new ArrayList<>(10);
        Set<Long> referencedDimensionMemberIds = new HashSet<>(10);

        SqlBuilder sqlForDimensionTable = new SqlBuilder();
        // Collects the entry ids of rows whose fdimensiontype equals the dimension's id, compared
        // as a string literal.
        sqlForDimensionTable.append("SELECT fid, fentryid, fseq, fdimensiontype FROM ").append(dimensionTableName)
                .append(" WHERE fdimensiontype = '").append(String.valueOf(dimensionTypeId)).append("';");
        try (DataSet ds = DB.queryDataSet("DimensionMemberDao.queryReferencedDimensionMembers."
                + "dimensionTableName", DBRoute.of("taxc"), sqlForDimensionTable)) {
            for (Row row : ds) {
                entryIds.add(row.get("fentryid"));
            }
        } catch (Exception e) {
            // Failures are logged with their stack trace and rethrown unchecked, so callers never
            // receive a partial list.
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new RuntimeException(e);
        }
        // Returning here avoids running the detail query with an empty IN list.
        if (EmptyCheckUtils.isEmpty(entryIds)) {
            return Collections.emptyList();
        }

        //查询被引用的成员内码
        SqlBuilder sqlBuilder = new SqlBuilder();
        // appendIn restricts detail rows to the entries found above.
        sqlBuilder.append("SELECT fentryid, fdetailid, fseq, fmemberid FROM ").append(dimensionDetailTableName)
                .append(" WHERE ").appendIn("fentryid", entryIds);
        try (DataSet ds = DB.queryDataSet("DimensionMemberDao.queryReferencedDimensionMembers."
                + "dimensionDetailTableName", DBRoute.of("taxc"), sqlBuilder)) {
            for (Row row : ds) {
                // The set removes members referenced by several entries, so the returned list has
                // no duplicates and no defined order.
                referencedDimensionMemberIds.add(row.getLong("fmemberid"));
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new RuntimeException(e);
        }

        return new ArrayList<>(referencedDimensionMemberIds);
    }

}
