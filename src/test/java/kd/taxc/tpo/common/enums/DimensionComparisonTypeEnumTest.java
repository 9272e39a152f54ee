/*
 * Tests the DimensionComparisonTypeEnum comparisons between two DimensionCollectionVo maps from
 * dimension type to member ids. The dims helper builds an insertion-ordered map from alternating
 * type and member-list arguments. The comparisons cover equality, containment in both directions
 * and intersection.
 */
package kd.taxc.tpo.common.enums;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;

/** The dimension comparisons that uniqueness checks and member queries rest on. */
class DimensionComparisonTypeEnumTest {

    /**
     * Arguments must alternate a String type and a List of members; an odd count or a wrong type
     * fails with an index or cast error.
     */
    private static DimensionCollectionVo dims(Object... typeAndMembers) {
        Map<String, List<Object>> map = new LinkedHashMap<>();
        for (int i = 0; i < typeAndMembers.length; i += 2) {
            map.put((String) typeAndMembers[i], (List<Object>) typeAndMembers[i + 1]);
        }
        return new DimensionCollectionVo(map);
    }

    @Test
    void fullEqualityIgnoresOrderAndEmptyDimensions() {
        // Member order doesn't matter and a dimension with an empty list counts as absent, but
        // members {1,2} against {1} are not equal.
        DimensionCollectionVo a = dims("tax", Arrays.<Object>asList(1L, 2L), "country", Collections.emptyList());
        DimensionCollectionVo b = dims("tax", Arrays.<Object>asList(2L, 1L));
        assertTrue(DimensionComparisonTypeEnum.FULL_EQUALITY.compare(a, b));
        assertFalse(DimensionComparisonTypeEnum.FULL_EQUALITY.compare(a, dims("tax", Arrays.<Object>asList(1L))));
    }

    @Test
    void containsNeedsItsDimensionsInTheOtherWithMoreMembers() {
        // a's tax members {1,2} cover b's {1} and b's extra country dimension is ignored, so
        // CONTAINS(a,b) and CONTAINS_BY(b,a) hold, while the reverse CONTAINS fails.
        DimensionCollectionVo a = dims("tax", Arrays.<Object>asList(1L, 2L));
        DimensionCollectionVo b = dims("tax", Arrays.<Object>asList(1L), "country", Arrays.<Object>asList(9L));
        assertTrue(DimensionComparisonTypeEnum.CONTAINS.compare(a, b));
        assertTrue(DimensionComparisonTypeEnum.CONTAINS_BY.compare(b, a));
        assertFalse(DimensionComparisonTypeEnum.CONTAINS.compare(b, a));
    }

    @Test
    void intersectsAndAllIntersects() {
        // The tax lists share 2, but the country lists 9 and 8 share nothing, so not every
        // dimension intersects; c shares 2 and 9 with a, so all do.
        DimensionCollectionVo a = dims("tax", Arrays.<Object>asList(1L, 2L), "country", Arrays.<Object>asList(9L));
        DimensionCollectionVo b = dims("tax", Arrays.<Object>asList(2L, 3L), "country", Arrays.<Object>asList(8L));
        assertFalse(DimensionComparisonTypeEnum.ALL_INTERSECTS.compare(a, b));
        assertTrue(DimensionComparisonTypeEnum.EXIST_NO_INTERSECTS.compare(a, b));
        DimensionCollectionVo c = dims("tax", Arrays.<Object>asList(2L), "country", Arrays.<Object>asList(9L));
        assertTrue(DimensionComparisonTypeEnum.ALL_INTERSECTS.compare(a, c));
    }
}
