/*
 * Strategy enum in which each constant implements compare(A, B) over two dimension collections
 * that map dimension keys to member id lists. Most strategies first pass both maps through
 * filterEmptyLists, so a dimension with no members behaves as if absent. INTERSECTS instead walks
 * the getDimensions() list and skips empty members itself. CONTAINS_BY and ALL_INTERSECTS hold no
 * logic of their own: the first calls CONTAINS with its arguments swapped, the second negates
 * EXIST_NO_INTERSECTS.
 */
package kd.taxc.tpo.common.enums;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.bdtaxr.common.vo.DimensionVo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 维度比对类型
 * 1.完全相等：同一维度下成员集合完全一样
 * 2.相交：同一维度下任一成员集合有共同的元素属于相交
 * 3.相包含：A的维度B都有，且同一维度下A的成员集合包含B的成员集合
 * 4.全部相交 ：所有维度的成员都有交集
 * 5.存在无交集：至少有一个维度的成员没有交集 , 对全部相交取反
 */

public enum DimensionComparisonTypeEnum {
    /**
     * 完全相等
     */
    FULL_EQUALITY {
        /**
         * 完全相等
         * @param dimensionACollectionVo A维度集合
         * @param dimensionBCollectionVo B维度集合
         * @return boolean
         */
        @Override
        public boolean compare(DimensionCollectionVo dimensionACollectionVo, DimensionCollectionVo dimensionBCollectionVo) {
            // isEqualCollection compares element counts using equals, ignoring order, so [1,2]
            // equals [2,1] but [1,1,2] does not equal [1,2], and a Long 1 does not equal a String
            // "1". Example: A {tax:[1,2], area:[]} against B {tax:[2,1]} leaves one key on each
            // side after filtering and returns true.
            Map<String, List<Object>> dimensionA = dimensionACollectionVo.getDimensionIdMap();
            Map<String, List<Object>> dimensionB = dimensionBCollectionVo.getDimensionIdMap();
            // 处理维度字段成员集合为空的数据过滤掉，为空的集合不计入维度字段集合中
            dimensionA = filterEmptyLists(dimensionA);
            dimensionB = filterEmptyLists(dimensionB);
            boolean result = true;
            //先判断两个集合size是否相同，再判断key是否相同，再判断成员是否一致
            if (dimensionA.size() != dimensionB.size()) {
                result = false;
            } else {
                for (Map.Entry<String, List<Object>> dimensionEntry : dimensionA.entrySet()) {
                    String key = dimensionEntry.getKey();
                    if (!dimensionB.containsKey(key) || !CollectionUtils.isEqualCollection(dimensionA.get(key), dimensionB.get(key))) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        }
    },

    /**
     * 相包含  :
     * 1.A中非空的维度B中都必须存在
     * 2.同一维度下A的成员集合包含B的成员集合
     */
    CONTAINS {
        @Override
        public boolean compare(DimensionCollectionVo dimensionACollectionVo, DimensionCollectionVo dimensionBCollectionVo) {
            Map<String, List<Object>> dimensionA = dimensionACollectionVo.getDimensionIdMap();
            Map<String, List<Object>> dimensionB = dimensionBCollectionVo.getDimensionIdMap();
            // 处理维度字段成员集合为空的数据过滤掉，为空的集合不计入维度字段集合中
            dimensionA = filterEmptyLists(dimensionA);
            dimensionB = filterEmptyLists(dimensionB);
            boolean result = true;
            //如果A存在B不存在的维度 则不包含
            if (!dimensionB.keySet().containsAll(dimensionA.keySet())) {
                return false;
            }
            for (Map.Entry<String, List<Object>> entry : dimensionA.entrySet()) {
                // 提取A的维度成员集合
                List<Object> dimensionAMemberIds = dimensionA.get(entry.getKey());
                // 提取B的维度成员集合
                List<Object> dimensionBMemberIds = dimensionB.get(entry.getKey());
                // 判断 A的维度成员集合包含B的维度成员集合
                if (!CollectionUtils.containsAll(dimensionAMemberIds, dimensionBMemberIds)) {
                    result = false;
                    break;
                }
            }
            return result;
        }
    },

    /**
     * 被包含
     */
    CONTAINS_BY {
        @Override
        public boolean compare(DimensionCollectionVo dimensionACollectionVo, DimensionCollectionVo dimensionBCollectionVo) {
            // Swapping the arguments makes this true when B contains A, under the same rules as
            // CONTAINS.
            return CONTAINS.compare(dimensionBCollectionVo, dimensionACollectionVo);
        }
    },

    /**
     * 相交
     */
    INTERSECTS {
        @Override
        public boolean compare(DimensionCollectionVo dimensionACollectionVo, DimensionCollectionVo dimensionBCollectionVo) {
            List<DimensionVo> dimensionVoListA = dimensionACollectionVo.getDimensions();
            List<DimensionVo> dimensionVoListB = dimensionBCollectionVo.getDimensions();
            // If either side has no dimension list at all, the method falls through to true, so an
            // empty collection counts as intersecting anything.
            if (!CollectionUtils.isEmpty(dimensionVoListA) && !CollectionUtils.isEmpty(dimensionVoListB)) {
                Optional<DimensionVo> dimensionVoBopt;
                for (DimensionVo dimensionVoA : dimensionVoListA) {
                    dimensionVoBopt = dimensionVoListB.stream().filter(m -> m.getDimensionType().equals(dimensionVoA.getDimensionType())).findFirst();
                    // 没找到返回下一个
                    if (!dimensionVoBopt.isPresent()) {
                        continue;
                    }
                    // Members are turned into strings before matching, so a numeric 2 on one side
                    // matches "2" on the other, unlike the equals-based check in FULL_EQUALITY.
                    List<String> valusA = dimensionVoA.getDimensionMember().stream().map(String::valueOf).collect(Collectors.toList());
                    List<String> valusB = dimensionVoBopt.get().getDimensionMember().stream().map(String::valueOf).collect(Collectors.toList());
                    // 只要其中一个为空就视为相交，跳过该维度
                    if (!CollectionUtils.isEmpty(valusA) && !CollectionUtils.isEmpty(valusB)) {
                        boolean anyMatch = valusA.stream().anyMatch(valusB::contains);
                        if (!anyMatch) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

    },

    /**
     * 至少有一个维度没有交集
     */
    EXIST_NO_INTERSECTS {
        @Override
        public boolean compare(DimensionCollectionVo dimensionACollectionVo, DimensionCollectionVo dimensionBCollectionVo) {
            // 过滤掉A中成员集合为空的维度
            Map<String, List<Object>> dimensionA = filterEmptyLists(dimensionACollectionVo.getDimensionIdMap());
            // 过滤掉B中成员集合为空的维度
            Map<String, List<Object>> dimensionB = filterEmptyLists(dimensionBCollectionVo.getDimensionIdMap());
            // 获取 dimensionA 和 dimensionB 的 keySet 交集
            Set<String> tempDimensionKeys = dimensionA.keySet().stream().filter(dimensionB.keySet()::contains).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(tempDimensionKeys)) {
                return false;
            }
            // 找到所有其中一个member集合没有交集的维度字段，如果没有，dimensionBMap则为null
            List<String> dimensionBMap = null;
            List<String> dimensionAMap;
            for (String key : tempDimensionKeys) {
                dimensionAMap = dimensionA.get(key).stream().map(String::valueOf).collect(Collectors.toList());
                dimensionBMap = dimensionB.get(key).stream().map(String::valueOf).collect(Collectors.toList());
                int size = (int) dimensionAMap.stream().filter(dimensionBMap::contains).count();
                if (size == 0) {
                    break;
                }
                dimensionBMap = null;
            }
            //如果dimensionBMap!=null 说明至少有一个维度字段没有交集
            return dimensionBMap != null;
        }

    },

    /**
     * 所有member集合都有交集
     */
    ALL_INTERSECTS {
        @Override
        public boolean compare(DimensionCollectionVo dimensionACollectionVo, DimensionCollectionVo dimensionBCollectionVo) {
            // True when every shared non-empty dimension overlaps, and also when the two sides
            // share no non-empty dimension at all.
            return !EXIST_NO_INTERSECTS.compare(dimensionACollectionVo, dimensionBCollectionVo);
        }
    };


    // ===================== 私有方法 =====================


    /**
     * 过滤掉为空的成员集合维度
     *
     * @param dimension 待过滤的维度集合
     */
    private static Map<String, List<Object>> filterEmptyLists(Map<String, List<Object>> dimension) {
        // A null or empty input yields a new empty map, and entries with empty lists are dropped.
        // The input map is left as it is, and the kept values are the same list objects, not
        // copies.
        Map<String, List<Object>> filtered = new HashMap<>(8);
        if (EmptyCheckUtils.isEmpty(dimension)) {
            return filtered;
        }
        for (Map.Entry<String, List<Object>> entry : dimension.entrySet()) {
            if (EmptyCheckUtils.isNotEmpty(entry.getValue())) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    /**
     * 比对
     *
     * @param dimensionACollectionVo A维度集合
     * @param dimensionBCollectionVo B维度集合
     * @return 比对结果
     */
    public abstract boolean compare(DimensionCollectionVo dimensionACollectionVo, DimensionCollectionVo dimensionBCollectionVo);

}
