/*
 * Holds the report metadata loaded for fetch, check and style rules: query options, id lists,
 * platform rows for sheets, rows, columns, report items and dynamic-row rules, parsed sheets and
 * cells, lookup maps, and formula maps. It has no logic of its own. Lists and sheetDynMap start
 * null until set, while the other maps start as empty HashMaps. Callers must null-check the lists
 * but can put into most maps directly. The getters return live references, so whoever fills a
 * collection shares it with every reader.
 */
package kd.taxc.tpo.common.vo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.SheetCheckFixOptions;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;

/**
 * @description: 用于存储报表取数规则及校验规则
 */
public class SheetConfigVo {

    /**
     * 用于查询的option
     */
    private SheetCheckFixOptions options;

    /**
     * 报表id
     */
    private List<Long> sheetIds = null;

    /**
     * 关联的report_item
     */
    private List<Long> reportItemIds = null;

    /**
     * sheetDynMap gives lookup by Long id over the same kind of rows as sheetDyns. Unlike the
     * other maps it starts null, so reading it before setSheetDynMap returns null.
     */
    private List<DynamicObject> sheetDyns = null;
    private Map<Long, DynamicObject> sheetDynMap = null;

    /**
     * Parsed Sheet objects, held apart from the platform rows in sheetDyns. They are null until
     * set.
     */
    private List<Sheet> sheets = null;

    /**
     * The flat cell list starts null, while cellMap starts empty. Both are filled separately, and
     * nothing here keeps them in step.
     */
    private List<Cell> cells = null;

    /**
     * 单元格key -> cell
     */
    private Map<String, Cell> cellMap = new HashMap<>(16);

    /**
     * 动态行规则
     */
    private List<DynamicObject> dynrowDyns = null;
    /**
     * 科目
     */
    private List<DynamicObject> reportItemDyns = null;
    /**
     * 报表行
     */
    private List<DynamicObject> rowDyns = null;
    /**
     * Ids matching rowDyns must be set on their own; the class does not derive them from the rows.
     */
    private List<Long> rowIds = null;
    /**
     * 报表列
     */
    private List<DynamicObject> colDyns = null;
    /**
     * Ids matching colDyns are likewise set on their own and stay null until then.
     */
    private List<Long> colIds = null;

    /**
     * 取数关系
     */
    private List<DynamicObject> fetchRelations = null;
    /**
     * 校验关系
     */
    private List<DynamicObject> checkRelations = null;
    /**
     * 格式关系
     */
    private List<DynamicObject> styleRelations = null;
    /**
     * 报表关联取数
     */
    private List<DynamicObject> fetchDyns = null;
    /**
     * 报表关联校验
     */
    private List<DynamicObject> checkDyns = null;
    /**
     * 报表关联格式
     */
    private List<DynamicObject> styleDyns = null;

    /**
     * A String-to-String map that starts empty. It is filled and read only through its getter and
     * setter.
     */
    private Map<String, String> rowcolMappingMap = new HashMap<>(16);
    /**
     * colDynMap and reportItemDynMap use String keys, while basedataSheetMap uses Long keys. All
     * three start empty.
     */
    private Map<String, DynamicObject> colDynMap = new HashMap<>(16);
    private Map<Long, DynamicObject> basedataSheetMap = new HashMap<>(16);
    private Map<String, DynamicObject> reportItemDynMap = new HashMap<>(16);

    //报表公式
    private Map<String,  FormulaVo> calFormulas = new HashMap<>(16);
    /**
     * Check formulas keep a list per key, so one key can carry several checks. Calculation and
     * style formulas keep one FormulaVo per key, and a second put under the same key replaces the
     * first.
     */
    private Map<String, List<FormulaVo>> checkFormulas = new HashMap<>(16);
    private Map<String,  FormulaVo> styleFormulas = new HashMap<>(16);


    public List<DynamicObject> getSheetDyns() {
        return sheetDyns;
    }

    public void setSheetDyns(List<DynamicObject> sheetDyns) {
        this.sheetDyns = sheetDyns;
    }

    public List<Sheet> getSheets() {
        return sheets;
    }

    public void setSheets(List<Sheet> sheets) {
        this.sheets = sheets;
    }

    public List<Cell> getCells() {
        return cells;
    }

    public void setCells(List<Cell> cells) {
        this.cells = cells;
    }

    public Map<String, Cell> getCellMap() {
        return cellMap;
    }

    /**
     * Passing null puts the field back to null, so the empty-map default only holds until a setter
     * replaces it. The same goes for every map setter here.
     */
    public void setCellMap(Map<String, Cell> cellMap) {
        this.cellMap = cellMap;
    }

    public List<DynamicObject> getDynrowDyns() {
        return dynrowDyns;
    }

    public void setDynrowDyns(List<DynamicObject> dynrowDyns) {
        this.dynrowDyns = dynrowDyns;
    }

    public List<DynamicObject> getReportItemDyns() {
        return reportItemDyns;
    }

    public void setReportItemDyns(List<DynamicObject> reportItemDyns) {
        this.reportItemDyns = reportItemDyns;
    }

    public List<DynamicObject> getRowDyns() {
        return rowDyns;
    }

    public void setRowDyns(List<DynamicObject> rowDyns) {
        this.rowDyns = rowDyns;
    }

    public List<DynamicObject> getColDyns() {
        return colDyns;
    }

    public void setColDyns(List<DynamicObject> colDyns) {
        this.colDyns = colDyns;
    }

    public List<DynamicObject> getFetchRelations() {
        return fetchRelations;
    }

    public void setFetchRelations(List<DynamicObject> fetchRelations) {
        this.fetchRelations = fetchRelations;
    }

    public List<DynamicObject> getCheckRelations() {
        return checkRelations;
    }

    public void setCheckRelations(List<DynamicObject> checkRelations) {
        this.checkRelations = checkRelations;
    }

    public List<DynamicObject> getStyleRelations() {
        return styleRelations;
    }

    public void setStyleRelations(List<DynamicObject> styleRelations) {
        this.styleRelations = styleRelations;
    }

    public List<DynamicObject> getFetchDyns() {
        return fetchDyns;
    }

    public void setFetchDyns(List<DynamicObject> fetchDyns) {
        this.fetchDyns = fetchDyns;
    }

    public List<DynamicObject> getCheckDyns() {
        return checkDyns;
    }

    public void setCheckDyns(List<DynamicObject> checkDyns) {
        this.checkDyns = checkDyns;
    }

    public List<DynamicObject> getStyleDyns() {
        return styleDyns;
    }

    public void setStyleDyns(List<DynamicObject> styleDyns) {
        this.styleDyns = styleDyns;
    }

    public Map<String, String> getRowcolMappingMap() {
        return rowcolMappingMap;
    }

    public void setRowcolMappingMap(Map<String, String> rowcolMappingMap) {
        this.rowcolMappingMap = rowcolMappingMap;
    }

    public Map<String, DynamicObject> getColDynMap() {
        return colDynMap;
    }

    public void setColDynMap(Map<String, DynamicObject> colDynMap) {
        this.colDynMap = colDynMap;
    }

    public Map<Long, DynamicObject> getBasedataSheetMap() {
        return basedataSheetMap;
    }

    public void setBasedataSheetMap(Map<Long, DynamicObject> basedataSheetMap) {
        this.basedataSheetMap = basedataSheetMap;
    }

    public Map<String, DynamicObject> getReportItemDynMap() {
        return reportItemDynMap;
    }

    public void setReportItemDynMap(Map<String, DynamicObject> reportItemDynMap) {
        this.reportItemDynMap = reportItemDynMap;
    }

    /**
     * Returns null until setSheetDynMap is called, unlike the other map getters.
     */
    public Map<Long, DynamicObject> getSheetDynMap() {
        return sheetDynMap;
    }

    public void setSheetDynMap(Map<Long, DynamicObject> sheetDynMap) {
        this.sheetDynMap = sheetDynMap;
    }

    public List<Long> getSheetIds() {
        return sheetIds;
    }

    public void setSheetIds(List<Long> sheetIds) {
        this.sheetIds = sheetIds;
    }

    public List<Long> getReportItemIds() {
        return reportItemIds;
    }

    public void setReportItemIds(List<Long> reportItemIds) {
        this.reportItemIds = reportItemIds;
    }


    public List<Long> getRowIds() {
        return rowIds;
    }

    public void setRowIds(List<Long> rowIds) {
        this.rowIds = rowIds;
    }

    public List<Long> getColIds() {
        return colIds;
    }

    public void setColIds(List<Long> colIds) {
        this.colIds = colIds;
    }

    public SheetCheckFixOptions getOptions() {
        return options;
    }

    public void setOptions(SheetCheckFixOptions options) {
        this.options = options;
    }

    public Map<String, FormulaVo> getCalFormulas() {
        return calFormulas;
    }

    public void setCalFormulas(Map<String, FormulaVo> calFormulas) {
        this.calFormulas = calFormulas;
    }

    public Map<String, List<FormulaVo>> getCheckFormulas() {
        return checkFormulas;
    }

    public void setCheckFormulas(Map<String, List<FormulaVo>> checkFormulas) {
        this.checkFormulas = checkFormulas;
    }

    public Map<String, FormulaVo> getStyleFormulas() {
        return styleFormulas;
    }

    public void setStyleFormulas(Map<String, FormulaVo> styleFormulas) {
        this.styleFormulas = styleFormulas;
    }
}
