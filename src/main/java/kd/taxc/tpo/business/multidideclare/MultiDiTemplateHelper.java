/*
 * Loads tax report templates from the tpo_template or bdtaxr_template_main entities, turns their
 * stored spreadsheet content into Sheet objects, and prepares those sheets for a declaration form.
 * The main path is parseTemplate. It drops hidden sheets, marks hidden rows and columns, locks
 * plain cells, strips styles, links cells to report items and formulas, and records which cell
 * keys are shown. Cells that match a configured dynamic row or column are renumbered in
 * handleTemplateDynCell. setDynamicRowMap then clones them into expandable row copies, which
 * handleDynCell filters with the same hide and lock rules. Some lookups also write the parsed
 * TemplateVo into a shared cache under a key built from model, type, org and period.
 */
package kd.taxc.tpo.business.multidideclare;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.domain.TemplateCacheParams;
import kd.taxc.bdtaxr.business.multidideclare.TemplateConfigMapBusiness;
import kd.taxc.bdtaxr.common.refactor.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.TemplateBuildOptions;
import kd.taxc.bdtaxr.common.vo.TemplateStructureVo;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;
import kd.taxc.tpo.common.vo.GetTemplateOptions;
import kd.taxc.tpo.common.vo.TemplateDynamicRowVo;

/**
 * @description：获取模板方法帮助类
 */
public class MultiDiTemplateHelper {

    /**
     * Static logger, used only to record formulas whose JSON could not be read for the unavailable
     * flag.
     */
    private static Log logger = LogFactory.getLog(MultiDiTemplateHelper.class);

    /**
     * Cache key pattern with five slots, filled in order with model id, template type, org id,
     * start date and end date. Each value goes through %s, so a null slot becomes the text "null"
     * and dates use their toString form.
     */
    private static final String TEMPLATE_SHEETS = "template_sheets_%s_%s_%s_%s_%s";

    /**
     * JSON key in a formula array; an object holding it with the value true marks the cell as
     * having no available data.
     */
    private static final String UNAVAILABLE = "unavailable";
    /**
     * JSON key whose string value, taken from the first object that has it, becomes the text shown
     * in an unavailable cell.
     */
    private static final String DATA_UNAVAILABLE = "dataunavailable";
    /**
     * Text shown in an unavailable cell when no object in the formula carries a dataunavailable
     * value.
     */
    private static final String DEFAULT_DISPLAY = "——";
    /**
     * Background colour removed from every data cell in parseTemplate, even on templates in the
     * white list below.
     */
    private static final List<String> COLOR_BLACK_LIST = Collections.singletonList("#d4ffaa");
    /**
     * Template types that keep their own background, foreground and font on data cells; any other
     * type loses all three in parseTemplate.
     */
    private static final List<String> TEMPLATE_WHITE_LIST =
            Arrays.asList("sdsjt_bd", "sdsjt_jt","jtysbbd_bd", "jtysbbd_jt");

    /**
     * 根据模板ID 获取所有账内项目
     *
     * @param templateId
     * @return
     */
    public static Map<String, DynamicObject> getReportItemsByTemplate(String templateId) {
        // loadSingle reads the whole template with its entry rows. The id string must parse as a
        // long, or Long.valueOf throws NumberFormatException.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(templateId), "tpo_template");
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        // Collecting into a set drops repeated report item ids, so an item used by several entry
        // rows is loaded once.
        Set<Object> collect = (Set<Object>) entryentity.stream().map(a -> a.get("reportitem.id")).collect(Collectors.toSet());
        // Only the listed fields are loaded, and row and col are read later for their names. The
        // map is keyed by item number, which parseTemplate matches against a cell key; if two
        // items share a number, the merge function keeps the first one loaded.
        DynamicObject[] cells = BusinessDataServiceHelper.load("tpo_report_item", "id,number,name,status,creator,modifier,enable,createtime,modifytime,model,row,col,longname", new QFilter("id", "in", collect).toArray());
        //把账内项目转化成Map<number, reportItem>
        Map<String, DynamicObject> result = Stream.of(cells).collect(Collectors.toMap(a -> a.getString("number"), b -> b, (m, n) -> m));
        return result;
    }

    /**
     * Without a model id the lookup goes to bdtaxr_template_main with no extra filter. With one,
     * it switches to tpo_template and limits the match to that model. Type, org and period pass
     * through unchanged to TemplateUtils.getTemplateObjectByConfig.
     */
    public static DynamicObject getTemplateByConfig(Long modelId, String templateType, String orgid, Date startDate, Date endDate) {
        String templateEntity = "bdtaxr_template_main";
        QFilter filter = null;
        if (modelId != null) {
            filter = new QFilter("model", "=", modelId);
            templateEntity = "tpo_template";
        }
        DynamicObject template =
                TemplateUtils.getTemplateObjectByConfig(templateType, orgid, startDate, endDate, templateEntity, filter);
        return template;
    }

    /**
     * 刷新模板缓存
     *
     * @param params
     */
    public static void refreshTemplateCache(TemplateCacheParams params) {
        // Nothing is cached when the parameters fail their own validity check; the call returns
        // without error.
        if (!params.valitParam()) {
            return;
        }
        // 缓存key
        String templateCacheKey = String.format(TEMPLATE_SHEETS, params.getModelId(), params.getTemplateType(),
                params.getOrgid(), params.getStartDate(), params.getEndDate());
        // The key is built exactly as in getBaseTemplate, so an entry stored here sits under the
        // same key that getBaseTemplate later overwrites for the same model, type, org and period.
        List<Sheet> sheets = SpreadUtils.getSheets(params.getTemplateContent(), null);
        TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplateId(params.getTemplateId());
        templateVo.setTemplateNumber(params.getTemplateNumber());
        templateVo.setTemplate(sheets);
        CacheUtils.put(templateCacheKey, templateVo);
    }

    /**
     * Always reads the template from storage rather than from the cache, then stores the fresh
     * result under the cache key, replacing any earlier entry. When no template matches, it throws
     * a business exception with a localized message instead of returning null.
     */
    public static TemplateVo getBaseTemplate(Long modelId, String templateType, String orgid, Date startDate, Date endDate){
        String templateCacheKey = String.format(TEMPLATE_SHEETS, modelId, templateType,
                orgid, startDate, endDate);
        DynamicObject templateObj = getTemplateByConfig(modelId,templateType,orgid,startDate,endDate);
        if (templateObj != null){
            TemplateVo templateVo = getTemplateVo(templateObj);
            // 设置缓存
            CacheUtils.put(templateCacheKey, templateVo);
            return templateVo;
        }else {
            throw new KDBizException(ResManager.loadKDString("当前期间查无可用报表模板。", "MultiDiTemplateHelper_0", "taxc-tpo", new Object[0]));
        }
    }

    /**
     * Looks a template up by number. The model filter and the switch to tpo_template apply only
     * when a model id is given. Type, org and dates are passed as null, and the result is not
     * cached. A missing template raises a plain RuntimeException.
     */
    public static TemplateVo getBaseTemplateByNumber(Long modelId, String templateNumber){
        String templateEntity = "bdtaxr_template_main";
        QFilter filter = new QFilter("number", "=", templateNumber);
        if (modelId != null) {
            filter.and(new QFilter("model", "=", modelId));
            templateEntity = "tpo_template";
        }
        DynamicObject templateObj = TemplateUtils.getTemplateObjectByConfig(null, null, null, null,
                templateEntity, filter);
        if (templateObj == null){
            throw new RuntimeException("No template Data!");
        }
        TemplateVo templateVo = getTemplateVo(templateObj);
        return templateVo;
    }

    /**
     * Builds a TemplateVo from the id, number and content_tag string of a loaded template row,
     * with SpreadUtils.getSheets parsing the content string into the sheet list. No report items,
     * formulas or hide rules are applied here.
     */
    private static TemplateVo getTemplateVo(DynamicObject templateObj){
        Long templateId = templateObj.getLong("id");
        List<Sheet> sheets = new ArrayList<>();
        String templateNumber = templateObj.getString("number");
        String templateContent = templateObj.getString("content_tag");
        sheets.addAll(SpreadUtils.getSheets(templateContent, null));
        TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplateId(templateId);
        templateVo.setTemplateNumber(templateNumber);
        templateVo.setTemplate(sheets);
        return templateVo;
    }

    /**
     * 解析模板
     *
     * @param getTemplateVo
     * @return
     */
    public static TemplateVo parseTemplate(GetTemplateVo getTemplateVo) {
        GetTemplateOptions getTemplateOptions = new GetTemplateOptions(getTemplateVo);
        // Reading through the cache avoids a fresh database load on each call. The sheets are
        // still parsed anew from content_tag by getTemplateVo, and parseTemplate then changes
        // those parsed Sheet objects.
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingleFromCache(getTemplateOptions.getTemplateId(), "tpo_template");//为了优化速度，使用缓存
        TemplateVo baseTemplate = getTemplateVo(templateObj);
        getTemplateOptions.setSheets(baseTemplate.getTemplate());
        return parseTemplate(getTemplateOptions);
    }

    /**
     * Walks every cell of every remaining sheet once, then makes two more passes over each sheet
     * for hidden columns and locked keys, and finally one pass over all cloned dynamic cells. The
     * options supply the formula map and the hide, lock and dynamic row settings. The sheet list
     * taken from the options is changed in place when sheets are hidden.
     */
    private static TemplateVo parseTemplate(GetTemplateOptions options){
        // 模板
        Long templateId = options.getTemplateId();
        String templateType = options.getTemplateType();
        List<Sheet> sheets = options.getSheets();
        Map<String, FormulaVo> cellTypeMap = options.getCellTypeMap();
        List<String> hideRows = options.getHideRows();
        Map<String, List<Integer>> hideRowByRowNum = options.getHideRowByRowNum();
        List<String> hideCols = options.getHideCols();
        List<String> hideModificationNotes = options.getHideModificationNotes();
        List<String> hideSheets = options.getHideSheets();
        List<String> lockCellKeys = options.getLockCellKeys();

        // 项目
        Map<String, DynamicObject> reportItems = getReportItemsByTemplate(templateId.toString());// 根据账内项目编号获取账内项目
        // 存放展示的项目编号
        Map<String, String> showItems = new HashMap<>(100);
        // 隐藏sheet
        if (null != hideSheets) {
            // Sheets are removed through the iterator so the list can shrink while it is walked;
            // calling list.remove inside a for-each loop would throw
            // ConcurrentModificationException.
            Iterator<Sheet> iterator = sheets.iterator();
            while (iterator.hasNext()) {
                Sheet sheet = iterator.next();
                if (hideSheets.contains(sheet.getName())) {
                    iterator.remove();
                }
            }
        }
        // Keyed by sheet id. Each inner map holds every data cell key found in that sheet,
        // including keys added for dynamic row copies.
        Map<String, Map<String, String>> sheetCellMap = new HashMap<>(sheets.size());
        Map<String, String> sheetIdNames = new HashMap<>(sheets.size());

        // 动态行列
        Map<String, List<List<Cell>>> dynamicRowMap = new HashMap<>();
        // 解析模板
        List<Integer> hideColIndex = null;
        for (Sheet sheet : sheets) {
            sheetIdNames.put(sheet.getId(), sheet.getName());
            Map<String, String> cellsMap = new HashMap<>(16);
            List<TemplateDynamicRowVo> templateDynamicRowList = new ArrayList<>(16);
            // Reset for each sheet, so column indexes to hide in one sheet never carry over to the
            // next.
            hideColIndex = new ArrayList<>(10);

            String sheetName = sheet.getName();

            // Row numbers here are zero-based indexes into the sheet's row list, looked up by
            // sheet name.
            List<Integer> hideRowList = null;
            if (hideRowByRowNum != null) {
                hideRowList = hideRowByRowNum.get(sheetName);
            }

            List<List<Cell>> rowList = sheet.getRowList();
            for (int i = 0; i < rowList.size(); i++) {
                List<Cell> cellList = rowList.get(i);
                boolean isHideRowByRowNum = hideRowList != null && !CollectionUtils.isEmpty(hideRowList)
                        && hideRowList.contains(i);
                // A row is hidden by key when any of its cells has a key containing "#" whose part
                // before the first "#" is in hideRows. For example, the key "r7#c2" is hidden by
                // the entry "r7".
                boolean isHideRowByRowKey = !CollectionUtils.isEmpty(hideRows) && cellList.stream()
                        .anyMatch(rowCell -> rowCell.getCellKey() != null && rowCell.getCellKey().contains("#")
                                && hideRows.contains(rowCell.getCellKey().split("#")[0]));

                // Hiding marks every cell of the row, label cells included. It happens before the
                // cells are processed, so later checks see the hide flag.
                if (isHideRowByRowNum || isHideRowByRowKey) {
                    cellList.forEach(rowCell -> rowCell.setHide(true));
                }

                for (Cell cell : cellList) {
                    String cellKey = cell.getCellKey();
                    cell.setSheetName(sheetName);

                    // A cell with no key, or a key without "#", is treated as a label. Its
                    // horizontal alignment defaults to 0 when unset, and it is locked so it cannot
                    // be edited. Label cells without a style are left alone.
                    if (StringUtil.isBlank(cellKey) || !cellKey.contains("#")) {
                        // 普通格子
                        if (cell.getStyle() != null) {
                            if (cell.getStyle().gethAlign() == null) {
                                cell.getStyle().sethAlign(0);
                            }
                            // 锁住非填报格子
                            cell.getStyle().setLocked(Boolean.TRUE);
                        }
                        continue;
                    }
                    // 填报数据
                    cell.setCellKey(cellKey);
                    cell.setSheetName(sheetName);
                    cellsMap.put(cellKey, cellKey);
                    // Report items are keyed by number, so a cell becomes a dimension cell only
                    // when its whole key equals a report item number. The row and column names
                    // fall back to empty text when the item has no row or column.
                    DynamicObject reportItem = reportItems.get(cellKey);
                    if (reportItem != null) {
                        cell.setDimensionCell(true);
                        cell.setRowName(reportItem.getDynamicObject("row") != null ? reportItem.getDynamicObject("row").getString("name") : "");
                        cell.setColumnName(reportItem.getDynamicObject("col") != null ? reportItem.getDynamicObject("col").getString("name") : "");
                    }

                    DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);

                    // Only the column index is collected here. The cells are hidden in a later
                    // pass, so labels in the same column are hidden too.
                    if (!CollectionUtils.isEmpty(hideCols) && hideCols.contains(cellKeyVo.getColMember())) {
                        int hideCol = cell.getCol();
                        if (!hideColIndex.contains(hideCol)) {
                            hideColIndex.add(hideCol);
                        }
                    }

                    // 设置要隐藏填报说明
                    if (!CollectionUtils.isEmpty(hideModificationNotes) && hideModificationNotes.contains(cellKeyVo.getColMember())) {
                        cell.setHideModificationNote(true);
                    }

                    // Show status depends only on the row and column members of the key. A row
                    // hidden through hideRowByRowNum or through the hideRows prefix check above
                    // can still be recorded here.
                    if ((CollectionUtils.isEmpty(hideRows) || !hideRows.contains(cellKeyVo.getRowMember()))
                            && (CollectionUtils.isEmpty(hideCols) || !hideCols.contains(cellKeyVo.getColMember()))) {
                        showItems.put(cellKey, "1");
                    }
                    // The formula must be set before handleDataUnavailable, which reads it. A
                    // dynamic cell may later have this formula replaced by the one stored under
                    // its renumbered key.
                    cell.setFormulaVo(cellTypeMap.get(cell.getCellKey()));
                    if (cell.getStyle() != null) {
                        if (COLOR_BLACK_LIST.contains(cell.getStyle().getBackColor())) {
                            if(cell.getStyle().getBackColor() != null){
                                cell.getStyle().setBackColor(null); //剔除背景颜色
                            }
                        }
                    }
                    // 非白名单模板剔除背景色、前景色和字体
                    if (cell.getStyle() != null && !TEMPLATE_WHITE_LIST.contains(templateType)) {
                        if (cell.getStyle().getBackColor() != null) {
                            cell.getStyle().setBackColor(null);
                        }
                        if (cell.getStyle().getForeColor() != null) {
                            cell.getStyle().setForeColor(null);
                        }
                        if (cell.getStyle().getFont() != null) {
                            cell.getStyle().setFont(null);
                        }
                    }
                    // 处理数据不可用标识
                    handleDataUnavailable(cell);
                    // 处理模板动态行列
                    handleTemplateDynCell(cell, cellList, cellKeyVo, templateDynamicRowList, showItems, options);
                }
            }

            // Every cell at a collected column index is hidden, with or without a key. For
            // example, if a data cell in column 4 has a column member in hideCols, the heading and
            // all other cells in column 4 of this sheet are hidden.
            if (!CollectionUtils.isEmpty(hideColIndex)) {
                for (List<Cell> list : rowList) {
                    for (Cell cell : list) {
                        if (hideColIndex.contains(cell.getCol())) {
                            cell.setHide(true);
                        }
                    }
                }
            }

            if (!CollectionUtils.isEmpty(lockCellKeys)) {
                for (List<Cell> list : rowList) {
                    for (Cell cell : list) {
                        // The dynamic flags were set by handleTemplateDynCell in the loop above,
                        // so this pass must come after that loop. The cloned dynamic cells get
                        // their locks from handleDynCell instead.
                        if (cell.isDynRowCell() || cell.isDynColCell()) {
                            // 动态行列不锁定
                            continue;
                        }
                        if (cell.getCellKey() != null && lockCellKeys.contains(cell.getCellKey())
                                && cell.getStyle() != null) {
                            cell.getStyle().setLocked(true);
                        }
                    }
                }
            }

            // Runs once per sheet because templateDynamicRowList is rebuilt for each sheet.
            // Entries are stored by dynamic row number, so a later sheet or entry with the same
            // number replaces the earlier one in dynamicRowMap.
            setDynamicRowMap(dynamicRowMap, templateDynamicRowList, cellsMap);
            sheetCellMap.put(sheet.getId(), cellsMap);
        }

        // The map's values are lists of rows of cloned cells. Each clone gets the hide, lock, note
        // and show rules again, because the copies carry rewritten keys that the template loop
        // never saw.
        if (!CollectionUtils.isEmpty(dynamicRowMap)) {
            dynamicRowMap.values().stream().flatMap(Collection::stream).flatMap(Collection::stream)
                    .forEach(dynCell -> handleDynCell(dynCell, hideRows, hideCols, hideModificationNotes, lockCellKeys,
                            showItems));
        }

        TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplate(sheets);
        templateVo.setDynamicRow(dynamicRowMap);
        templateVo.setShowItems(showItems);
        templateVo.setSheetIdNames(sheetIdNames);
        templateVo.setTemplateId(templateId);
        templateVo.setSheetCellMap(sheetCellMap);
        // Passes the assembled result to TemplateConfigMapBusiness before returning it, together
        // with the options' request model, current map, type map, dynamic row list and param map.
        TemplateConfigMapBusiness.parseTemplateByConfigMap(options.getRequestModel(), templateVo, options.getCurrentMap(), options.getTypeMap(), options.getDynamicRowList(), options.getParamMap());
        return templateVo;
    }

    /**
     * 处理数据不可用的替换内容
     *
     * @param cell
     */
    public static void handleDataUnavailable(Cell cell) {
        // 公式不为空时，才有判断不可用的必要
        FormulaVo formulaVo = cell.getFormulaVo();
        // Only cells with a formula object are checked. The formula text is read as a JSON array,
        // and the cell is marked unavailable when any object element holds unavailable set to
        // true; elements that are not objects are ignored.
        if (formulaVo != null ){
            String formula = formulaVo.getFormula();
            try{
                JSONArray formulaJsonArray = JSONArray.parseArray(formula);
                boolean isUnavailable = formulaJsonArray.stream().filter(o -> o instanceof JSONObject)
                        .map(o -> (JSONObject) o)
                        .anyMatch(formulaJsonObj -> formulaJsonObj.containsKey(UNAVAILABLE)
                                && formulaJsonObj.getBoolean(UNAVAILABLE));
                if(isUnavailable) {
                    // 设置值样式
                    setDataUnavalable(cell, formulaJsonArray);
                }
            }catch (Exception e){
                // Any exception while parsing or reading the array, such as a formula that is not
                // a JSON array, is logged, and the cell is left as it was.
                logger.error("样式公式解析unavailable异常，样式公式：", formula);
            }
        }
    }

    /**
     * Example: for [{"unavailable":true,"dataunavailable":"N/A"}] the cell text becomes "N/A", and
     * for [{"unavailable":true}] it becomes "——". The cell is then locked and centred, its formula
     * cell type becomes "1", and its entity id is cleared. The cell must already hold a formula
     * object, since that object's type is changed.
     */
    public static void setDataUnavalable(Cell cell, JSONArray formulaJsonArray){
        String displayValue = formulaJsonArray.stream().filter(o -> o instanceof JSONObject)
                .map(o -> (JSONObject) o)
                .filter(formulaJsonObj -> formulaJsonObj.containsKey(DATA_UNAVAILABLE))
                .map(formulaJsonObj -> formulaJsonObj.getString(DATA_UNAVAILABLE))
                .findFirst()
                .orElse(DEFAULT_DISPLAY);
        // 设置不可用数据
        cell.setText(displayValue);
        // A style is created when missing so that locking and alignment always apply.
        if(cell.getStyle() == null){
            cell.setStyle(new Style());
        }
        cell.getStyle().setLocked(true);
        cell.getStyle().sethAlign(1);// 居中显示

        // 修正公式类型
        cell.getFormulaVo().setCellType("1");
        // 清空填报实体
        cell.setEntityId(null);
    }

    /**
     * 处理模板动态行列
     *
     * @param cell
     * @param cellList
     * @param cellKeyVo
     * @param templateDynamicRowList
     * @param showItems
     */
    public static void handleTemplateDynCell(Cell cell, List<Cell> cellList, DeclareCellKeyVo cellKeyVo,
                                             List<TemplateDynamicRowVo> templateDynamicRowList, Map<String, String> showItems,
                                             GetTemplateOptions options) {
        // Only the formula map, the dynamic row list and the hide lists are read from the options
        // here.
        Map<String, FormulaVo> cellTypeMap = options.getCellTypeMap();
        List<DynamicRowModel> dynamicRowList = options.getDynamicRowList();
        List<String> hideRows = options.getHideRows();
        List<String> hideCols = options.getHideCols();
        // 模板动态行列
        boolean dynamicRow = false;
        String cellKey = cell.getCellKey();

        // A cell with no matching dynamic row or column configuration is left unchanged.
        DynamicRowModel dynamicRowModel = DynamicRowService.matchDyn(dynamicRowList, cellKey);// 实际配动态行或列
        if (dynamicRowModel == null) {
            return;
        }

        // Cells are grouped by column member for a dynamic column and by row member for a dynamic
        // row, so all cells of one dynamic row share a single entry.
        String rowMember =
                dynamicRowModel.isDynamicCol() ? cellKeyVo.getColMember() : cellKeyVo.getRowMember();

        // Groups are looked up only in this sheet's list, since parseTemplate builds a new list
        // for each sheet.
        TemplateDynamicRowVo templateDynamicRowVo = templateDynamicRowList.stream()
                .filter(dynRow -> dynRow.getRowMember().equals(rowMember)).findAny().orElse(null);
        int startRowNum = 0;
        String dynamicRowNo = "";
        boolean isDisablefronto = false;
        // The first cell of a group creates the entry, taking start row, row number, disable flag
        // and size from the configuration. Later cells of the group reuse the values stored in
        // that entry.
        if (templateDynamicRowVo == null) {
            startRowNum = dynamicRowModel.getStartRow().intValue();
            dynamicRowNo = dynamicRowModel.getDynRowNo();
            isDisablefronto = dynamicRowModel.isDisablefrontop();
            // Size stays 0 when the configuration has no row list; setDynamicRowMap still builds
            // one row in that case.
            int rowListSize = 0;
            if (dynamicRowModel.getRowList() != null) {
                // 取动态行配置的行数
                rowListSize = dynamicRowModel.getRowList().size();
            }

            templateDynamicRowVo = new TemplateDynamicRowVo();
            templateDynamicRowVo.setRowMember(rowMember);
            templateDynamicRowVo.setDynamicRowNo(dynamicRowNo);
            // For a dynamic row, the entry holds the template row list itself, so later cells of
            // the same row are already included. For a dynamic column, each matching cell is added
            // one by one.
            if (dynamicRowModel.isDynamicCol()) {
                // 动态列，取当前格子
                templateDynamicRowVo.getCellList().add(cell);
            } else {
                // 动态行，取整个模板行
                templateDynamicRowVo.setCellList(cellList);
            }
            templateDynamicRowVo.setDisablefrontop(isDisablefronto);
            templateDynamicRowVo.setStartRowNum(startRowNum);
            templateDynamicRowVo.setDynRowSize(rowListSize);
            templateDynamicRowList.add(templateDynamicRowVo);
            // Setting the direction after the add still takes effect, because the list holds the
            // same object.
            templateDynamicRowVo.setExpandDirection(dynamicRowModel.getExpandDirection());
        } else {
            if( dynamicRowModel.isDynamicCol()) {
                // 动态列，取当前格子
                templateDynamicRowVo.getCellList().add(cell);
            }
            startRowNum = templateDynamicRowVo.getStartRowNum();
            dynamicRowNo = templateDynamicRowVo.getDynamicRowNo();
            isDisablefronto = templateDynamicRowVo.isDisablefrontop();
        }
        dynamicRow = true;

        // The key is rebuilt for the start row number, and the formula is looked up under that new
        // key. When none exists, the cell's formula becomes null, replacing the one parseTemplate
        // assigned.
        String newKey = DeclareCellKeyService.newCellKeyByRowIndex(cellKey, startRowNum);
        FormulaVo f = cellTypeMap.get(newKey);
        if (f != null) {
            f.setFormulaKey(newKey);
        }
        cell.setFormulaVo(f);
        // Each occurrence of the old key in the text is replaced by the new key, so the text
        // points at the renumbered cell.
        cell.setText(cell.getText().replace(cellKey, newKey));
        String newCellKey = cell.getCellKey();
        cell.setCellKey(newCellKey);
        cell.setDynRowCell(dynamicRow);
        cell.setDynRowNo(dynamicRowNo);
        if( dynamicRowModel.isDynamicCol()) {
            cell.setDynColCell(true);
        }
        cell.setDisablefrontop(isDisablefronto);
        // Unlike the plain data cell path, the hide flag from row hiding counts here: a hidden
        // cell never enters showItems. The item is stored under the new key.
        boolean isShowItem =
                (CollectionUtils.isEmpty(hideRows) || !hideRows.contains(cellKeyVo.getRowMember()))
                        && (CollectionUtils.isEmpty(hideCols) || !hideCols.contains(cellKeyVo.getColMember()));
        if (!cell.isHide() && isShowItem) {
            showItems.put(newKey, "1");
        }
    }

    /**
     * 处理动态行列格子
     *
     * @param cell
     * @param hideRows
     * @param hideCols
     * @param hideModificationNotes
     * @param lockCellKeys
     * @param showItems
     */
    public static void handleDynCell(Cell cell, List<String> hideRows, List<String> hideCols,
                                     List<String> hideModificationNotes, List<String> lockCellKeys, Map<String, String> showItems) {

        // Clones without a key, such as label cells copied along with a dynamic row, get no rules.
        if (cell.getCellKey() == null) {
            return;
        }

        DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cell.getCellKey());
        // A row or column member in the hide lists hides only this clone; dynamic copies get no
        // column-wide pass.
        if (!CollectionUtils.isEmpty(hideRows) && hideRows.contains(cellKeyVo.getRowMember())) {
            cell.setHide(true);
        }
        if (!CollectionUtils.isEmpty(hideCols) && hideCols.contains(cellKeyVo.getColMember())) {
            cell.setHide(true);
        }

        // Locking is applied here even to dynamic cells, which the template pass skipped. A clone
        // without a style is not locked.
        if (!CollectionUtils.isEmpty(lockCellKeys) && lockCellKeys.contains(cell.getCellKey())
                && cell.getStyle() != null) {
            cell.getStyle().setLocked(true);
        }

        if (!CollectionUtils.isEmpty(hideModificationNotes) && hideModificationNotes.contains(cellKeyVo.getColMember())) {
            cell.setHideModificationNote(true);
        }

        boolean isShowItem =
                (CollectionUtils.isEmpty(hideRows) || !hideRows.contains(cellKeyVo.getRowMember()))
                        && (CollectionUtils.isEmpty(hideCols) || !hideCols.contains(cellKeyVo.getColMember()));
        // When either hide check above fires, isShowItem is already false. The isHide check
        // therefore matters only for clones that were hidden before this call, for example copies
        // of a row hidden in the template.
        if (!cell.isHide() && isShowItem) {
            showItems.put(cell.getCellKey(), "1");
        }
    }

    /**
     * 自定义模板动态行列
     *
     * @param dynamicRowMap
     * @param templateDynamicRowList
     * @param cellsMap
     */
    public static void setDynamicRowMap(Map<String, List<List<Cell>>> dynamicRowMap,
                                        List<TemplateDynamicRowVo> templateDynamicRowList, Map<String, String> cellsMap) {
        // An empty or null list leaves both maps unchanged.
        if (CollectionUtils.isEmpty(templateDynamicRowList)) {
            return;
        }
        for (TemplateDynamicRowVo templateDynamicRowVo : templateDynamicRowList) {
            int rowListSize = templateDynamicRowVo.getDynRowSize();

            List<Cell> cellList = templateDynamicRowVo.getCellList();
            // Capacity falls back to 1 when size is 0, because one row is always added below.
            List<List<Cell>> dynamicList = new ArrayList<>(rowListSize == 0 ? 1 : rowListSize);

            int startRowNum = templateDynamicRowVo.getStartRowNum();
            String dynamicRowNo = templateDynamicRowVo.getDynamicRowNo();

            List<Cell> newCellList = new ArrayList<>(10);
            // The first row keeps the template's keys and text unchanged. Its cloned cells are
            // only registered in cellsMap as belonging to a non-fixed row.
            for (Cell cell : cellList) {
                Cell newCell = cell.clone();
                if (StringUtil.isNotBlank(newCell.getCellKey())) {
                    // 标示非固定行
                    cellsMap.put(newCell.getCellKey(), newCell.getCellKey());
                }
                newCellList.add(newCell);
            }
            dynamicList.add(newCellList);

            // Copies start at 2 because the first row already stands for the start row. With a
            // size of 0 or 1 the loop does not run, and only one row exists.
            for (int j = 2; j <= rowListSize; j++) {
                List<Cell> cellListCopy = new ArrayList<>(cellList.size());
                Cell cell = null;
                for (Cell original : cellList) {
                    cell = original.clone();
                    cellListCopy.add(cell);
                }
                // Copy j takes row number startRowNum + j - 1. With startRowNum 5 and a size of 3,
                // the copies use 6 and 7, and "#5#" in the text becomes "#6#" and "#7#"; the cell
                // key follows the rewritten text.
                int num = startRowNum + j - 1;
                for (Cell el : cellListCopy) {
                    // Cells with blank text are skipped entirely, so their keys are not registered
                    // and their formula keys are not updated.
                    if (StringUtil.isBlank(el.getText())) {
                        continue;
                    }
                    // Only the exact text "#" plus start plus "#" is replaced. The start row
                    // number must appear between two "#" marks in the text for the copy to be
                    // renumbered.
                    el.setText(el.getText().replace(new StringBuilder("#").append(startRowNum).append("#"),
                            new StringBuilder("#").append(num).append("#")));
                    String cellKey = el.getCellKey();
                    el.setCellKey(cellKey);
                    // 标识非固定行
                    if (StringUtil.isNotBlank(cellKey)) {
                        cellsMap.put(cellKey, cellKey);
                    }

                    // The formula key is set to the cell's key after the text rewrite.
                    FormulaVo vo = el.getFormulaVo();
                    if (vo != null) {
                        vo.setFormulaKey(el.getCellKey());
                        el.setFormulaVo(vo);
                    }
                }

                dynamicList.add(cellListCopy);
            }
            // Each entry maps one dynamic row number to its rows: the first row, plus one copy for
            // each size value above 1.
            dynamicRowMap.put(dynamicRowNo, dynamicList);
        }
    }


    /**
     * 获取模板结构和填报字段
     *
     * @param templateId
     * @return
     */
    public static TemplateStructureVo getTemplateStructrue(Long templateId, TemplateBuildOptions buildOptions) {
        // type.id and model.id come from the type and model referenced by the stored template.
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
        String templateType = templateObj.getString("type.id");
        Long modelId = templateObj.getLong("model.id");
        TemplateVo baseTemplate = getTemplateVo(templateObj);
        List<Sheet> sheets = baseTemplate.getTemplate();
        // Formulas are read for this template, with the second argument passed as null.
        Map<String, FormulaVo> cellTypeMap = MultiFormulaService.getCellTypeFormulas(templateId, null);
        // Only sheets, formula map, type and id are set here. Hide, lock and dynamic settings come
        // from whatever GetTemplateOptions holds when built without arguments.
        GetTemplateOptions options = new GetTemplateOptions();
        options.setSheets(sheets);
        options.setCellTypeMap(cellTypeMap);
        options.setTemplateType(templateType);
        options.setTemplateId(templateId);

        TemplateVo templateVo = parseTemplate(options);
        // The field map is fetched by model, template and the period from the build options, and
        // returned next to the parsed template.
        Map<String, EntityField> typeMap = MultiDataService.getFieldsTypeToShowByVersion(modelId, templateId, null,
                buildOptions.getStartDate(), buildOptions.getEndDate());
        TemplateStructureVo result = new TemplateStructureVo();
        result.setTemplate(templateVo);
        result.setTypeMap(typeMap);

        return result;
    }

    /**
     * 查询模板内容
     */
    public static LinkedHashMap<Long, String> queryContentTagMap(Long templateId) {
        // Insertion order is kept. The map holds one entry for the template, or none when no
        // template row is found.
        LinkedHashMap<Long, String> contentTagMap = new LinkedHashMap<Long, String>(8);

        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
        if (template != null) {
            contentTagMap.put(templateId, template.getString("content_tag"));
        }

        return contentTagMap;
    }
}
