/*
 * Turns the dimension entry rows of bills into DimensionCollectionVo objects, resolves member ids
 * to display names through DimensionMemberDao, groups or filters bills by their dimensions, and
 * writes dimension values back onto bills. Reading starts at getDimensionFromDynCollection, and
 * every other read path goes through getDimensionByDynObject. Every method shares one key
 * convention for a dimension type: the entity number of the type's business object, or
 * "tpo_co_dimension_member:" plus the dimension type number when that generic member entity is
 * used. The name maps from the DAO, the display strings and the write-back lookups all rely on
 * this key. The write-back methods replace a bill's "dimensionentry" rows completely, one row per
 * VO dimension.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.bdtaxr.common.vo.DimensionVo;
import kd.taxc.tpo.common.enums.DimensionComparisonTypeEnum;

/**
 * title: 维度管理
 *
 */
public class DimensionMemberService {

    /**
     * 根据单据获取维度值
     * @param dynamicObject
     * @return
     */
    public static DimensionCollectionVo getDimensionByDynObject(DynamicObject dynamicObject) {
        // Every per-bill read in this class goes through here, so a bill's dimensions come only
        // from its "dimensionentry" rows.
        DynamicObjectCollection parentRowObjs = dynamicObject.getDynamicObjectCollection("dimensionentry");
        return getDimensionFromDynCollection(parentRowObjs);
    }

    /**
     * Builds one DimensionVo per usable entry row, in row order. A row is skipped when it has no
     * dimension type, the type has no business object, or that entity's metadata alias is blank.
     * An empty collection gives a VO with an empty list.
     */
    public static DimensionCollectionVo getDimensionFromDynCollection(DynamicObjectCollection parentRowObjs) {
        List<DimensionVo> dimensionVoList = new ArrayList<>(10);
        parentRowObjs.forEach(parentRowObj -> {
            DynamicObject dimensionType = parentRowObj.getDynamicObject("dimensiontype");
            if (dimensionType == null) {
                return;
            }
            DynamicObject bizObject = dimensionType.getDynamicObject("bizobject");
            if (bizObject == null) {
                return;
            }
            String entityNumber = bizObject.getString("number");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (StringUtil.isBlank(entityType.getAlias())) {
                return;
            }
            DynamicObjectCollection subRowObjs = parentRowObj.getDynamicObjectCollection("dimensionsubentry");
            List<Object> memberIds;
            // Member ids are typed to match the entity's primary key: strings for a varchar key,
            // otherwise Long. For example, memberid "1024" becomes 1024L. A memberid that is not
            // numeric makes Long.valueOf throw NumberFormatException on this branch.
            if (entityType.getPrimaryKey() instanceof VarcharProp) {
                memberIds = subRowObjs.stream().<Object>map(v -> v.getString("memberid")).collect(Collectors.toList());

            } else {
                memberIds = subRowObjs.stream().<Object>map(v -> Long.valueOf(v.getString("memberid"))).collect(Collectors.toList());
            }
            // Many dimension types can share the generic member entity, so the type number is
            // appended to keep their keys apart. For example, type number "D01" gives
            // "tpo_co_dimension_member:D01". The display methods rebuild this same key to look
            // names up.
            if ("tpo_co_dimension_member".equals(entityNumber)) {
                StringBuilder sb = new StringBuilder("tpo_co_dimension_member");
                sb.append(":").append(dimensionType.getString("number"));
                entityNumber = sb.toString();
            }
            dimensionVoList.add(new DimensionVo(entityNumber, "", memberIds));
        });
        return new DimensionCollectionVo(dimensionVoList);
    }


    /**
     * 根据单据获取维度类型和维度成员名称的映射关系
     * @return Map<维度类型entityNumber，维度成员名称>
     */
    public static Map<String, String> getDimensionMemberAliasMap(DynamicObject dynamicObject) {
        //获取维度成员vo
        DimensionCollectionVo dimensionCollectionVo = getDimensionByDynObject(dynamicObject);
        return getDimensionMemberAliasMapByDimensionVo(dimensionCollectionVo);
    }

    /**
     * 根据一组单据获取各单据的维度展示名称
     * @param dynamicObjects
     * @return Map<单据id，维度展示名称>
     */
    public static Map<String, String> getBatchDimensionMemberAliasMap(List<DynamicObject> dynamicObjects) {

        // Member ids from all bills are pooled per dimension type key so that names come from a
        // single DAO call for the whole batch. The pooled lists can hold the same id more than
        // once.
        Map<String, List<Object>> dimensionMemberIdMap = new HashMap<>(10);
        Map<String, DimensionCollectionVo> billDimensionMap = new HashMap<>(10);
        Map<String, DynamicObject> dynamicObjectMap = new HashMap<>(10);
        //构建单据id和维度类型/成员id的映射关系
        dynamicObjects.forEach(dynamicObject -> {
            String id = dynamicObject.getString("id");
            //获取维度vo
            DimensionCollectionVo dimensionCollectionVo = getDimensionByDynObject(dynamicObject);
            // Both maps are keyed by the bill's "id" as a string. A later bill with the same id
            // replaces the earlier one.
            billDimensionMap.put(id, dimensionCollectionVo);
            dynamicObjectMap.put(id, dynamicObject);
            dimensionCollectionVo.getDimensions().forEach(dimensionVo -> {
                List<Object> memberIds =
                        dimensionMemberIdMap.computeIfAbsent(dimensionVo.getDimensionType(), v -> new ArrayList<>(10));
                memberIds.addAll(dimensionVo.getDimensionMember());
            });
        });
        //获取维度类型和维度成员名映射关系
        Map<String, Map<String, String>> dimensionMemberMap =
                DimensionMemberDao.getDimensionMemberAliasMap(dimensionMemberIdMap);
        //将维度名称转换为维度成员名称字符串
        Map<String, String> result = new HashMap<>(10);
        // When the DAO returns no names at all, the result stays empty and no bill gets a display
        // string.
        if (EmptyCheckUtils.isNotEmpty(dimensionMemberMap)) {
            billDimensionMap.forEach((key, value) -> {
                DimensionCollectionVo dimensionCollectionVo = billDimensionMap.get(key);
                Map<String, String> dimensionMemberAliasMap = buildDimensionMemberAliasMap(dimensionCollectionVo,
                        dimensionMemberMap);
                if (EmptyCheckUtils.isNotEmpty(dimensionMemberAliasMap)) {
                    DynamicObject dynamicObject = dynamicObjectMap.get(key);
                    if (dynamicObject != null) {
                        // The entry rows are walked again, rather than the VO, because the display
                        // needs each dimension type's "name" and the row order. The key is rebuilt
                        // exactly as in getDimensionFromDynCollection so it matches the alias map.
                        DynamicObjectCollection parentRowObjs =
                                dynamicObject.getDynamicObjectCollection("dimensionentry");
                        StringBuilder dimensionShow = new StringBuilder();
                        parentRowObjs.forEach(parentRowObj -> {
                            DynamicObject dimensionType = parentRowObj.getDynamicObject("dimensiontype");
                            if (dimensionType != null) {
                                DynamicObject bizObject = dimensionType.getDynamicObject("bizobject");
                                if (bizObject != null) {
                                    String dimensionTypeName = dimensionType.getString("name");
                                    String entityNumber = bizObject.getString("number");
                                    if ("tpo_co_dimension_member".equals(entityNumber)) {
                                        entityNumber = "tpo_co_dimension_member:" + dimensionType.getString("number");
                                    }
                                    String dimensionMemberAlias =
                                            dimensionMemberAliasMap.get(entityNumber);
                                    dimensionShow.append(dimensionTypeName);
                                    dimensionShow.append(":");
                                    dimensionShow.append(dimensionMemberAlias);
                                    dimensionShow.append(";");
                                }
                            }
                        });
                        // Drops the trailing ";". For example, "Org:A,B;Tax:VAT;" becomes
                        // "Org:A,B;Tax:VAT". A bill whose string stayed empty gets no result
                        // entry.
                        if (dimensionShow.length() > 1) {
                            result.put(key, dimensionShow.substring(0, dimensionShow.length() - 1));
                        }
                    }
                }
            });
        }
        return result;
    }

    /**
     * 根据多组维度构建维度名称集合
     * @param dimensionCollectionVo
     * @param dimensionMemberMap
     * @return
     */
    public static  Map<String, String> buildDimensionMemberAliasMap(DimensionCollectionVo dimensionCollectionVo,
                                                                     Map<String, Map<String, String>> dimensionMemberMap) {
        // For each VO dimension, fetches the id-to-name map for its type key and joins the names
        // of its member ids with ",". Ids are compared through toString, so Long and String ids
        // both match string keys. Ids with a blank or missing name are dropped: ids [1,2,3] with
        // names {"1":"A","3":"C"} give "A,C". A type with no name map is left out. A type whose
        // ids all lack names maps to "". If two VO dimensions share a type key, the later one
        // overwrites the earlier.
        Map<String, String> result = new HashMap<>(10);
        if (EmptyCheckUtils.isNotEmpty(dimensionMemberMap)) {
            dimensionCollectionVo.getDimensions().forEach(dimensionVo -> {
                Map<String, String> memberMap = dimensionMemberMap.get(dimensionVo.getDimensionType());
                if (EmptyCheckUtils.isNotEmpty(memberMap)) {
                    //将id转为name，若name为空则不显示
                    String dimensionMember =
                            dimensionVo.getDimensionMember().stream().filter(v -> StringUtil.isNotBlank(memberMap.get(v.toString())))
                                    .map(v -> memberMap.get(v.toString())).collect(Collectors.joining(","));
                    result.put(dimensionVo.getDimensionType(), dimensionMember);
                }
            });
        }
        return result;
    }

    /**
     * 根据维度VO获取维度类型和维度名称的映射关系
     * @param dimensionCollectionVo
     * @return Map<维度类型，维度成员对应名称>
     */
    public static Map<String, String> getDimensionMemberAliasMapByDimensionVo(DimensionCollectionVo dimensionCollectionVo) {
        //获取维度类型+成员的name
        Map<String, Map<String, String>> dimensionMemberMap = DimensionMemberDao.getDimensionMemberAliasMap(dimensionCollectionVo);
        // Single-VO variant of the batch lookup. It makes one DAO call for each invocation.
        return buildDimensionMemberAliasMap(dimensionCollectionVo, dimensionMemberMap);
    }

    /**
     * 根据维度VO，获取展示名称
     * @param dimensionCollectionVo
     * @return
     */
    public static String getDimensionMembersShowName(final DimensionCollectionVo dimensionCollectionVo) {
        // Builds "typeName:members;" for each resolved dimension type and keeps the trailing ";".
        // The parts follow HashMap iteration order, which is not fixed.
        StringBuilder dimensionShow = new StringBuilder();
        //获取维度类型+成员的name
        final Map<String, String> dimensionMemberAliasMap = getDimensionMemberAliasMapByDimensionVo(dimensionCollectionVo);
        // 构造查询条件，查询维度对象的维度名称
        // 从map中取key

        final List<String> numbers = dimensionMemberAliasMap
            .keySet()
            .stream()
            .map(key -> {
                // Keys from the generic member entity are collapsed to the bare entity number for
                // the query, so the list can repeat that number.
                if (key.startsWith("tpo_co_dimension_member")) {
                    return "tpo_co_dimension_member";
                }
                return key;
            })
            .collect(Collectors.toList());

        final List<DynamicObject> dimensions = queryDimensionsByNumbers(numbers);
        // 将维度对象的名字和编号组织成map
        final Map<String, String> dimensionTypeNameMap = dimensions
            .stream()
            .collect(
                Collectors.toMap(
                    (dimension) -> {
                        // The same composite key is rebuilt from each queried dimension so it
                        // lines up with the alias map keys. When two dimensions produce the same
                        // key, the merge function keeps the later one.
                        if ("tpo_co_dimension_member".equals(dimension.getString("bizobject.number"))) {
                            // 拼接key
                            return "tpo_co_dimension_member:" + dimension.getString("number");
                        } else {
                            return dimension.getString("bizobject.number");
                        }
                    },
                    dimension -> dimension.getString("name"),
                    (a, b) -> b,
                    () -> new HashMap<>(8)
                )
        );

        // 循环遍历map的键和值
        for (Map.Entry<String, String> entry : dimensionMemberAliasMap.entrySet()) {
            String dimensionType = entry.getKey();
            String singleDimensionShowName = entry.getValue();
            // 从dimensionTypeNameMap中获取bizObject对应的name
            dimensionShow
                    .append(dimensionTypeNameMap.getOrDefault(dimensionType, ""));
            dimensionShow.append(":");
            dimensionShow.append(singleDimensionShowName);
            dimensionShow.append(";");
        }
        // Only a ":" at the very start is removed. For example, ":A,B;Org:C;" becomes
        // "A,B;Org:C;". An empty name in a later part keeps its ":".
        if (dimensionShow.toString().startsWith(":")) {
            dimensionShow.deleteCharAt(0);
        }
        return dimensionShow.toString();
    }


    /**
     * 根据维度类型和维度成员id获取所有的orm实体并合并维度信息
     * @param entityNumber
     * @return DimensionCollectionVo
     */
    public static DimensionCollectionVo queryMergeDimensionByEntityNumberAndIds(String entityNumber, List<Object> ids) {
        // Loads the records of the given entity for these ids, then merges their dimensions into
        // one VO.
        List<DynamicObject> dynamicObjects = DimensionMemberDao.queryDimensionObjectByEntiyNumberAndIds(entityNumber, ids);
        return buildMergeDimensionByDynObjects(dynamicObjects);
    }

    /**
     * 合并一组单据的所有维度信息
     * @param dynamicObjects
     * @return DimensionCollectionVo
     */
    public static DimensionCollectionVo buildMergeDimensionByDynObjects(List<DynamicObject> dynamicObjects) {
        // Member ids from every bill are concatenated per type key. Duplicates are not removed, so
        // two bills that both hold member 7 give [7, 7]. The result uses the VO constructor that
        // takes a map.
        Map<String, List<Object>> dimensionMemberIdMap = new HashMap<>(10);
        dynamicObjects.forEach(dynamicObject -> {
            //获取维度vo
            DimensionCollectionVo dimensionCollectionVo = getDimensionByDynObject(dynamicObject);
            dimensionCollectionVo.getDimensions().forEach(dimensionVo -> {
                List<Object> memberIds =
                        dimensionMemberIdMap.computeIfAbsent(dimensionVo.getDimensionType(), v -> new ArrayList<>(10));
                memberIds.addAll(dimensionVo.getDimensionMember());
            });
        });
        return new DimensionCollectionVo(dimensionMemberIdMap);
    }

    /**
     * 根据维度类型和维度成员id获取所有的orm实体
     * @param entityNumber
     * @return Map<维度编码，Map<维度成员id, List < 单据 > >>
     */
    public static Map<String, Map<String, List<DynamicObject>>> queryDimensionBillMapByEntityNumberAndIds(String entityNumber, List<Object> ids) {
        List<DynamicObject> dynamicObjects = DimensionMemberDao.queryDimensionObjectByEntiyNumberAndIds(entityNumber, ids);
        return buildDimensionBillMapByDynObjects(dynamicObjects);
    }

    /**
     * 构建单据与维度类型维度成员的映射
     * @param dynamicObjects
     * @return Map<维度编码，Map<维度成员id, List < 单据 > >>
     */
    public static Map<String, Map<String, List<DynamicObject>>> buildDimensionBillMapByDynObjects(List<DynamicObject> dynamicObjects) {
        // Builds type key → member id string → bills. A bill appears under each of its members,
        // and it appears twice in one list if its row repeats a member id.
        Map<String, Map<String, List<DynamicObject>>> result = new HashMap<>(10);
        dynamicObjects.forEach(dynamicObject -> {
            //获取维度vo
            DimensionCollectionVo dimensionCollectionVo = getDimensionByDynObject(dynamicObject);
            dimensionCollectionVo.getDimensions().forEach(dimensionVo -> {
                Map<String, List<DynamicObject>> memberIdBillMap =
                        result.computeIfAbsent(dimensionVo.getDimensionType(), v -> new HashMap<>(10));
                dimensionVo.getDimensionMember().forEach(memberId -> {
                    List<DynamicObject> billList =
                            memberIdBillMap.computeIfAbsent(memberId.toString(), v -> new ArrayList<>(10));
                    billList.add(dynamicObject);
                });
            });
        });
        return result;
    }

    /**
     * 批量更新单据的维度信息
     * @param dynamicObjects
     * @param dimensionCollectionVo
     */
    public static void setDynamicObjectsDimension(List<DynamicObject> dynamicObjects,
                                                  DimensionCollectionVo dimensionCollectionVo) {
        // An empty VO, or one with no dimensions, clears the dimension rows of every bill instead
        // of leaving them unchanged.
        if (EmptyCheckUtils.isEmpty(dimensionCollectionVo)
                || EmptyCheckUtils.isEmpty(dimensionCollectionVo.getDimensions())) {
            dynamicObjects.forEach(dynamicObject -> {
                DynamicObjectCollection parentRowObjs = dynamicObject.getDynamicObjectCollection("dimensionentry");
                parentRowObjs.clear();
            });
            return;
        }
        List<DimensionVo> dimensions = dimensionCollectionVo.getDimensions();
        Set<String> bizObjects =
                dimensions.stream().map(v -> v.getDimensionType())
                        .collect(Collectors.toSet());
        //获取维度类型
        Map<String, DynamicObject> dimensionMap = DimensionMemberDao.getDimensionMapByBizObjects(bizObjects);
        dynamicObjects.forEach(dynamicObject -> {
            DynamicObjectCollection parentRowObjs = dynamicObject.getDynamicObjectCollection("dimensionentry");
            // Rows are replaced, not merged, so each bill ends up with exactly one row per VO
            // dimension.
            parentRowObjs.clear();
            dimensions.forEach(dimensionVo -> {
                // The row is added even when no dimension type is found. It then stays without
                // "dimensiontype" or sub rows, and getDimensionFromDynCollection skips it when
                // reading.
                DynamicObject parentRowObj = parentRowObjs.addNew();
                if (dimensionMap.get(dimensionVo.getDimensionType()) != null) {
                    parentRowObj.set("dimensiontype", dimensionMap.get(dimensionVo.getDimensionType()));
                    DynamicObjectCollection subRowObjs = parentRowObj.getDynamicObjectCollection("dimensionsubentry");
                    dimensionVo.getDimensionMember().forEach(memberId -> {
                        DynamicObject subRowObj = subRowObjs.addNew();
                        // Ids are stored as strings. On reading they are parsed back to Long or
                        // kept as String according to the entity's primary key.
                        subRowObj.set("memberid", String.valueOf(memberId));
                    });
                }
            });
        });
    }


    /**
     * 更新单据的维度信息
     * @param dynamicObject
     * @param dimensionCollectionVo
     */
    public static void setDynamicObjectDimension(DynamicObject dynamicObject,
                                                  DimensionCollectionVo dimensionCollectionVo) {
        // Unlike the batch variant, an empty VO leaves this bill's rows untouched.
        if (EmptyCheckUtils.isEmpty(dimensionCollectionVo)
                || EmptyCheckUtils.isEmpty(dimensionCollectionVo.getDimensions())) {
            return;
        }
        List<DimensionVo> dimensions = dimensionCollectionVo.getDimensions();
        Set<String> bizObjects =
                dimensions.stream().map(v -> v.getDimensionType())
                            .collect(Collectors.toSet());
        //获取维度类型
        Map<String, DynamicObject> dimensionMap = DimensionMemberDao.getDimensionMapByBizObjects(bizObjects);
        DynamicObjectCollection parentRowObjs = dynamicObject.getDynamicObjectCollection("dimensionentry");
        parentRowObjs.clear();
        //获取维度类型和维度成员名映射关系
        Map<String, Map<String, String>> dimensionMemberMap =
                DimensionMemberDao.getDimensionMemberAliasMap(dimensionCollectionVo);
        Map<String, String> dimensionMemberAliasMap = buildDimensionMemberAliasMap(dimensionCollectionVo,
                dimensionMemberMap);
        dimensions.forEach(dimensionVo -> {
            DynamicObject parentRowObj = parentRowObjs.addNew();
            if (dimensionMap.get(dimensionVo.getDimensionType()) != null) {
                parentRowObj.set("dimensiontype", dimensionMap.get(dimensionVo.getDimensionType()));
                // The text holds the comma-joined member names for this type, or null when the
                // type had no name map.
                parentRowObj.set("dimensionmember", dimensionMemberAliasMap.get(dimensionVo.getDimensionType()));
                DynamicObjectCollection subRowObjs = parentRowObj.getDynamicObjectCollection("dimensionsubentry");
                dimensionVo.getDimensionMember().forEach(memberId -> {
                    DynamicObject subRowObj = subRowObjs.addNew();
                    subRowObj.set("memberid", String.valueOf(memberId));
                });
            }
        });
    }

    /**
     * 根据维度信息获取符合条件的单据集合
     * @param entityNumber
     * @param dimensionCollectionVo
     * @param comparisonType
     * @return
     */
    public static List<DynamicObject> queryEntityIdsByDimMap(String entityNumber,
                                                             DimensionCollectionVo dimensionCollectionVo,
                                                             DimensionComparisonTypeEnum comparisonType,
                                                             String selectProperties) {
        // An empty VO returns the immutable shared empty list without querying.
        if (EmptyCheckUtils.isEmpty(dimensionCollectionVo)) {
            return Collections.EMPTY_LIST;
        }
        // selectProperties only chooses between the two DAO overloads. Both are called with null
        // ids.
        List<DynamicObject> dynamicObjects = StringUtil.isEmpty(selectProperties)
                ? DimensionMemberDao.queryDimensionObjectByEntiyNumberAndIds(entityNumber, null)
                : DimensionMemberDao.queryDimensionObjectByEntityNumberAndIds(entityNumber, null, selectProperties);
        // Returns the bills whose dimensions satisfy comparisonType against the filter.
        return filterDynamicObjectsByDimension(dynamicObjects, dimensionCollectionVo, comparisonType);
    }

    /**
     * 过滤出符合条件的数据
     * @param dynamicObjects
     * @param filterCollectionVo
     * @param comparisonType
     * @return
     */
    public static List<DynamicObject> filterDynamicObjectsByDimension(List<DynamicObject> dynamicObjects,
                                                                DimensionCollectionVo filterCollectionVo,
                                                                DimensionComparisonTypeEnum comparisonType) {
        // LinkedHashSet keeps the input order and drops repeated objects.
        Set<DynamicObject> resSet = new LinkedHashSet<>(10);
        dynamicObjects.forEach(dynamicObject -> {
            //获取维度vo
            DimensionCollectionVo billDimensionCollectionVo = getDimensionByDynObject(dynamicObject);
            // A bill with no readable dimensions never matches, whatever the comparison type.
            if (EmptyCheckUtils.isNotEmpty(billDimensionCollectionVo.getDimensions()) &&
                    DimensionMemberRelationService.compareDimension(filterCollectionVo, billDimensionCollectionVo, comparisonType)) {
                resSet.add(dynamicObject);
            }
        });
        return new ArrayList<>(resSet);
    }

    public static List<DynamicObject> queryDimensionsByNumbers(final List<String> numbers) {
        // An empty list returns a new empty list and skips the query.
        if (CollectionUtils.isEmpty(numbers)) {
            return new ArrayList<>();
        }

        final DynamicObject[] dimensions = DimensionMemberDao.queryDimensionsByNumbers(numbers);
        return Arrays.stream(dimensions).collect(Collectors.toList());
    }
}
