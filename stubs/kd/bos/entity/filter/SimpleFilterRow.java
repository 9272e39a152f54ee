// Stand-in for the host's SimpleFilterRow: one row of a FilterCondition as the filter grid keeps it:
// the field, the compare type's id (FilterBuilder.COMPARE_TYPES), the values, and how the row joins
// the rows before it ("0" and, "1" or). A bean, so a condition survives its JSON round trip.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private List<String> value = new ArrayList<>();
    private String logic = "0";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
