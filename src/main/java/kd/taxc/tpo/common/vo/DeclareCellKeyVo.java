/*
 * Mutable, serializable holder filled through setters after the no-arg constructor. Nothing here
 * parses the key, so the caller sets each member. index is a primitive int, so an unset index
 * reads as 0, the same as an explicit 0.
 */
package kd.taxc.tpo.common.vo;

import java.io.Serializable;

/**
 * The members parsed from a declaration cell key (row#index#col or row#col): the row member, the
 * column member and the dynamic-row index (0 when the key holds none, i.e. an unsaved row).
 */
public class DeclareCellKeyVo implements Serializable {
    // 行维度成员
    private String rowMember;
    // 列维度成员
    private String colMember;
    // 动态行序号
    private int index;

    public DeclareCellKeyVo() {
    }

    public String getRowMember() {
        return rowMember;
    }

    public void setRowMember(String rowMember) {
        this.rowMember = rowMember;
    }

    public String getColMember() {
        return colMember;
    }

    public void setColMember(String colMember) {
        this.colMember = colMember;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
