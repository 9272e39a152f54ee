/*
 * Gathers the inputs that template loading and formula execution need: template id and type,
 * sheets, cell-type formulas, dynamic rows, hidden rows, columns, notes and sheets, locked cells,
 * and several string-keyed maps. An instance is either built empty, with collections empty and
 * everything else null, or filled from a GetTemplateVo by copying references out of it. The
 * getters hand out the live collections, so changes made through one holder show up for every
 * holder of the same objects.
 */
package kd.taxc.tpo.common.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;

/**
 * @Description 模板及公式执行所需的参数集合
 */
public class GetTemplateOptions {

    /**
     * Copied from the request model at construction. setTemplateId changes only this holder, not
     * the stored requestModel.
     */
    private Long templateId;

    /**
     * 模板类型
     */
    private String templateType;

    /**
     * 模板
     */
    private List<Sheet> sheets;

    /**
     * 公式字段类型
     */
    private Map<String, FormulaVo> cellTypeMap;

    /**
     * 动态行数据
     */
    private List<DynamicRowModel> dynamicRowList = new ArrayList<>(10);

    /**
     * 隐藏的行
     */
    private List<String> hideRows = new ArrayList<>(10);
    /**
     * Row numbers to hide, grouped by string key, kept beside the string-based hideRows list.
     */
    private Map<String, List<Integer>> hideRowByRowNum = new HashMap<>(10);
    /**
     * 隐藏的列
     */
    private List<String> hideCols = new ArrayList<>(10);

    /**
     * 隐藏的修改说明列
     */
    private List<String> hideModificationNotes = new ArrayList<>(10);
    // 隐藏的sheet
    private List<String> hideSheets = new ArrayList<>(10);

    /**
     * 锁定单元格
     */
    private List<String> lockCellKeys = new ArrayList<>(10);

    /**
     * Filled from GetTemplateVo.getCurrentMap when built from a view object. Otherwise it starts
     * empty.
     */
    private Map<String, String> currentMap = new HashMap<>(10);

    /**
     * Maps a string key to its EntityField metadata, as supplied by GetTemplateVo.getTypeMap.
     */
    private Map<String, EntityField> typeMap = new HashMap<>(10);

    /**
     * Holds the request's business map when built from a GetTemplateVo.
     */
    private Map<String, String> paramMap = new HashMap<>(10);

    private DeclareRequestModel requestModel;

    /**
     * Leaves templateId, templateType, sheets, cellTypeMap and requestModel null, while the lists
     * and maps start empty.
     */
    public GetTemplateOptions() {
    }

    public List<Sheet> getSheets() {
        return sheets;
    }

    /**
     * Every field is assigned by reference. getTemplateVo, its request model, its response model
     * and getAllFormulas() must all be non-null or this throws NullPointerException. A null
     * returned by any source replaces the empty default with null.
     */
    public GetTemplateOptions(GetTemplateVo getTemplateVo) {
        this.templateId = getTemplateVo.getRequestModel().getTemplateId();
        this.sheets = getTemplateVo.getRequestModel().getBaseTemplate();
        // Only the cell-type subset of the response's formulas is kept.
        this.cellTypeMap = getTemplateVo.getResponseModel().getAllFormulas().getCelltypeFormulas();
        this.dynamicRowList = getTemplateVo.getResponseModel().getDynRowList();
        this.templateType = getTemplateVo.getRequestModel().getTemplateType();
        this.hideRows = getTemplateVo.getHideRows();
        this.hideRowByRowNum = getTemplateVo.getHideRowByRowNum();
        this.hideCols = getTemplateVo.getHideCols();
        this.hideModificationNotes = getTemplateVo.getHideModificationNotes();
        this.hideSheets = getTemplateVo.getHideSheets();
        this.lockCellKeys = getTemplateVo.getLockCellKeys();
        this.currentMap = getTemplateVo.getCurrentMap();
        this.typeMap = getTemplateVo.getTypeMap();
        this.paramMap = getTemplateVo.getRequestModel().getBusinessMap();
        // The whole request model is also kept. templateId, sheets, templateType and paramMap
        // duplicate values reachable through it at construction, and later setters update only the
        // copies held here.
        this.requestModel = getTemplateVo.getRequestModel();
    }

    public void setSheets(List<Sheet> sheets) {
        this.sheets = sheets;
    }

    public Map<String, FormulaVo> getCellTypeMap() {
        return cellTypeMap;
    }

    public void setCellTypeMap(Map<String, FormulaVo> cellTypeMap) {
        this.cellTypeMap = cellTypeMap;
    }

    public List<DynamicRowModel> getDynamicRowList() {
        return dynamicRowList;
    }

    public void setDynamicRowList(List<DynamicRowModel> dynamicRowList) {
        this.dynamicRowList = dynamicRowList;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public List<String> getHideRows() {
        return hideRows;
    }

    public void setHideRows(List<String> hideRows) {
        this.hideRows = hideRows;
    }

    public Map<String, List<Integer>> getHideRowByRowNum() {
        return hideRowByRowNum;
    }

    public void setHideRowByRowNum(Map<String, List<Integer>> hideRowByRowNum) {
        this.hideRowByRowNum = hideRowByRowNum;
    }

    public List<String> getHideCols() {
        return hideCols;
    }

    public void setHideCols(List<String> hideCols) {
        this.hideCols = hideCols;
    }

    public List<String> getHideModificationNotes() {
        return hideModificationNotes;
    }

    public void setHideModificationNotes(List<String> hideModificationNotes) {
        this.hideModificationNotes = hideModificationNotes;
    }

    public List<String> getHideSheets() {
        return hideSheets;
    }

    public void setHideSheets(List<String> hideSheets) {
        this.hideSheets = hideSheets;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public List<String> getLockCellKeys() {
        return lockCellKeys;
    }

    public void setLockCellKeys(List<String> lockCellKeys) {
        this.lockCellKeys = lockCellKeys;
    }

    public Map<String, String> getCurrentMap() {
        return currentMap;
    }

    public void setCurrentMap(Map<String, String> currentMap) {
        this.currentMap = currentMap;
    }

    public Map<String, EntityField> getTypeMap() {
        return typeMap;
    }

    public void setTypeMap(Map<String, EntityField> typeMap) {
        this.typeMap = typeMap;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public DeclareRequestModel getRequestModel() {
        return requestModel;
    }

    public void setRequestModel(DeclareRequestModel requestModel) {
        this.requestModel = requestModel;
    }
}
