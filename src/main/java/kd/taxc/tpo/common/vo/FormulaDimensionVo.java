/*
 * Pairs one formula, given by its type, sequence number and id, with the list of dimensions it
 * uses, and can be serialized with them.
 */
package kd.taxc.tpo.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.vo.DimensionVo;

public class FormulaDimensionVo implements Serializable {
    // 公式类型
    private String type;
    // 公式序号
    private Integer index;
    // 公式id
    private Long formula;
    // 维度数组
    private List<DimensionVo> dimensionVoList = new ArrayList<>(8);


    public FormulaDimensionVo() {
    }

    /**
     * Keeps the given list reference rather than a copy. A null argument replaces the empty
     * default with null.
     */
    public FormulaDimensionVo(String type, Integer index, Long formula, List<DimensionVo> dimensionVoList) {
        this.type = type;
        this.index = index;
        this.formula = formula;
        this.dimensionVoList = dimensionVoList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Long getFormula() {
        return formula;
    }

    public void setFormula(Long formula) {
        this.formula = formula;
    }

    public List<DimensionVo> getDimensionVoList() {
        return dimensionVoList;
    }

    public void setDimensionVoList(List<DimensionVo> dimensionVoList) {
        this.dimensionVoList = dimensionVoList;
    }
}
