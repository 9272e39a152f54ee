// Stand-in for the base module's DynamicRowModel: only what the project calls, written from its callers.
// One dynamic row (or column) block of a declaration: its number ("rowMember#index"), whether
// it grows as columns, the row it starts at, its rows of values, and how it shows.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.List;
import java.util.Map;

public class DynamicRowModel {
    private String dynRowNo;
    private boolean dynamicCol;
    private Integer startRow;
    private boolean disablefrontop;
    private List<Map<String, String>> rowList;
    private String expandDirection;
    private String groupNo;

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public boolean isDynamicCol() {
        return dynamicCol;
    }

    public void setDynamicCol(boolean dynamicCol) {
        this.dynamicCol = dynamicCol;
    }

    public Integer getStartRow() {
        return startRow;
    }

    public void setStartRow(Integer startRow) {
        this.startRow = startRow;
    }

    public boolean isDisablefrontop() {
        return disablefrontop;
    }

    public void setDisablefrontop(boolean disablefrontop) {
        this.disablefrontop = disablefrontop;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }

    public void setRowList(List<Map<String, String>> rowList) {
        this.rowList = rowList;
    }

    public String getExpandDirection() {
        return expandDirection;
    }

    public void setExpandDirection(String expandDirection) {
        this.expandDirection = expandDirection;
    }

    public String getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }
}
