/*
 * Describes one dynamic-row block of a template: its cells, row member, row number text, start row
 * and size, expand direction, and a boolean flag. By default it has an empty cell list, the flag
 * set to false, both ints at 0, and the direction taken from ExpandDirectionEnum.BOTTOM.
 */
package kd.taxc.tpo.common.vo;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.enums.tpo.ExpandDirectionEnum;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;

/**
 *
* @desc 动态行
 */
public class TemplateDynamicRowVo {

    /**
     * 动态行单元格
     */
    private List<Cell> cellList = new ArrayList<>(16);

    /**
     * 行维度成员
     */
    private String rowMember;

    /**
     * Held as a String, not a number, so it is compared as text wherever it is matched.
     */
    private String dynamicRowNo;

    /**
     * false unless set, and read through isDisablefrontop.
     */
    private boolean disablefrontop = false ;

    /**
     * Both ints default to 0, and no setter checks them for sign or range.
     */
    private int dynRowSize ;
    private int startRowNum ;

    /**
     * Stored as the enum's direction string. setExpandDirection accepts any string without
     * checking it against ExpandDirectionEnum.
     */
    private String expandDirection = ExpandDirectionEnum.BOTTOM.getDirection();

    public List<Cell> getCellList() {
        return cellList;
    }

    public void setCellList(List<Cell> cellList) {
        this.cellList = cellList;
    }

    public String getRowMember() {
        return rowMember;
    }

    public void setRowMember(String rowMember) {
        this.rowMember = rowMember;
    }

    public boolean isDisablefrontop() {
        return disablefrontop;
    }

    public void setDisablefrontop(boolean disablefrontop) {
        this.disablefrontop = disablefrontop;
    }

    public int getDynRowSize() {
        return dynRowSize;
    }

    public void setDynRowSize(int dynRowSize) {
        this.dynRowSize = dynRowSize;
    }

    public int getStartRowNum() {
        return startRowNum;
    }

    public void setStartRowNum(int startRowNum) {
        this.startRowNum = startRowNum;
    }

    public String getDynamicRowNo() {
        return dynamicRowNo;
    }

    public void setDynamicRowNo(String dynamicRowNo) {
        this.dynamicRowNo = dynamicRowNo;
    }

    public String getExpandDirection() {
        return expandDirection;
    }

    public void setExpandDirection(String expandDirection) {
        this.expandDirection = expandDirection;
    }
}
