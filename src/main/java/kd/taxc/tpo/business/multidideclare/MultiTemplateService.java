/*
 * Builds the display model of a multi-dimension declaration template. It resolves a template
 * record's sheets that are valid for the given dimensions and dates and turns them into Sheet
 * entities. parseTemplate then walks every cell of the kept sheets to apply row, column and sheet
 * hiding, locking, formulas and style clean-up, and gathers dynamic-row cells into a TemplateVo.
 * Sheet visibility comes from each template entry's display flag, optionally overridden by a
 * visibility formula evaluated against the current data; that model also drives the report tree.
 * queryVolidSheetByConditions is the shared filter: enabled sheets, kept in the caller's id order,
 * then narrowed by dimension intersection and by date and status. The class holds no mutable
 * state, only two constant lists.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.multidideclare.TemplateConfigMapBusiness;
import kd.taxc.bdtaxr.business.multidideclare.service.TemplateCellSummaryService;
import kd.taxc.bdtaxr.business.tpo.TemplateTypeBusiness;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.domain.DynamicRowCellVisitor;
import kd.taxc.bdtaxr.common.domain.DynamicRowCellVo;
import kd.taxc.bdtaxr.common.refactor.formula.context.SimpleFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetFormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.CellSummaryVo;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.tpo.business.multidideclare.service.MultiTemplateDynCellService;
import kd.taxc.tpo.common.enums.DimensionComparisonTypeEnum;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;
import kd.taxc.tpo.common.vo.GetTemplateOptions;
import kd.taxc.tpo.common.vo.TemplateDynamicRowVo;

public class MultiTemplateService {
    /**
     * Background colours cleared from every keyed cell in parseTemplate, whatever the template
     * type.
     */
    private static final List<String> COLOR_BLACK_LIST = Collections.singletonList("#d4ffaa");
    /**
     * Template type numbers whose cells keep their background, foreground and font; for every
     * other type parseTemplate clears those three style values.
     */
    private static final List<String> TEMPLATE_WHITE_LIST = Arrays.asList("sdsjt_bd","sdsjt_jt","jtysbbd_bd","jtysbbd_jt");

    /**
     * Returns null for a null template; otherwise returns the sheets valid for the dimensions and
     * dates, minus those hidden by their template entry. Each entity takes its name from
     * "showname", and its id and index are its position in the filtered list. Example: kept ids
     * [11, 12, 15] give the sheet with id 15 the id "2" and the index 2.
     */
    public static List<Sheet> generateSheets(DynamicObject templateDynamicObject, DimensionCollectionVo dimensions, Date startDate, Date endDate) {
        if (templateDynamicObject == null) {
            return null;
        }

        List<DynamicObject> sheetDynamicList = queryTemplateSheetsByTemplateObj(templateDynamicObject, dimensions, startDate, endDate);

        //是否显示为否的sheet，不参与计算，entryisdisplay
        List<DynamicObject> entrySheets = templateDynamicObject.getDynamicObjectCollection("sheetentry");
        // Only the exact flag "0" hides a sheet; a blank, missing or any other value keeps it.
        List<Long> hideSheetIds = entrySheets.stream().filter(entrySheet -> StringUtil.isNotBlank(entrySheet.getString("entryisdisplay")) && "0".equals(entrySheet.getString("entryisdisplay")))
                .map(entrySheet -> entrySheet.getLong("entrysheet.id")).collect(Collectors.toList());
        // Hidden sheets are removed before the entities and the id list are built, so positions
        // count shown sheets only and have no gaps.
        sheetDynamicList.removeIf(dynamicObject -> hideSheetIds.contains(dynamicObject.getLong("id")));

        List<Sheet> sheetEntities = MultiSheetBusiness.buildSheetEntity(sheetDynamicList);
        // Keyed by database id; if an id repeats, the later row wins.
        HashMap<Long, DynamicObject> sheetsMap = sheetDynamicList.stream()
                .collect(Collectors.toMap(sheet1 -> sheet1.getLong("id"), sheet1 -> sheet1, (a, b) -> b, () -> new HashMap<>(8)));


        List<Long> sheetIds = sheetDynamicList.stream().map(sheet1 -> sheet1.getLong("id")).collect(Collectors.toList());
        for (Sheet sheetEntity : sheetEntities) {
            long dbId = sheetEntity.getDbId();
            // The position follows the filtered query list, which queryVolidSheetByConditions
            // keeps in template entry order.
            int index = sheetIds.indexOf(dbId);
            DynamicObject sheet = sheetsMap.get(dbId);
            String showName = sheet.getString("showname");
            sheetEntity.setName(showName);
            sheetEntity.setId(String.valueOf(index));
            sheetEntity.setIndex(index);
        }
        return sheetEntities;
    }

    /**
     * Returns the template record itself, not an id. Templates must intersect all the given
     * dimensions and pass the date and status filter. Of those, only templates whose type number
     * equals templateTypeNumber are kept. The first match is returned when several overlap, and
     * null when none match.
     */
    public static DynamicObject getTemplateIdByDimensionAndTemplateType(String templateTypeNumber, DimensionCollectionVo dimensions, Date startDate, Date endDate) {
        List<DynamicObject> templates = DimensionMemberBusiness.filterByDateAndStatus(MultiTemplateBusiness.queryTemplatesAllIntersectsDimension(dimensions), startDate, endDate);
        if (CollectionUtils.isEmpty(templates)) {
            return null;
        }

        // A template with no type object is dropped rather than matched.
        templates = templates.stream()
                .filter(template -> {
                    DynamicObject templateType = template.getDynamicObject("templatetype");
                    return templateType != null && templateType.getString("number").equals(templateTypeNumber);
                })
                .collect(Collectors.toList());

        if(EmptyCheckUtils.isNotEmpty(templates)){
            return templates.get(0); // 如果有重叠
        }
        return null;
    }

    /**
     * Turns option-supplied sheets into a TemplateVo. Sheets are removed when listed in hideSheets
     * or made invisible by the dynamic display rules. Each remaining sheet's cells are then
     * processed in row order, followed by two whole-sheet passes for hidden columns and locked
     * keys. Dynamic rows are collected per sheet. Big-data templates keep them in
     * dynamicRowCellMap; other templates keep them in dynamicRowMap and are finally post-processed
     * by the config-map business.
     */
    public static TemplateVo parseTemplate(GetTemplateOptions options) {
        Long templateId = options.getTemplateId();
        String templateType = options.getTemplateType();
        List<Sheet> sheets = options.getSheets();
        Map<String, FormulaVo> cellTypeMap = options.getCellTypeMap();
        List<String> hideRows = options.getHideRows();
        Map<String, List<Integer>> hideRowByRowNum = options.getHideRowByRowNum();
        List<String> hideCols = options.getHideCols();
        //需要隐藏"修改风险提示"的列
        List<String> hideModificationNotes = options.getHideModificationNotes();
        List<String> hideSheetIds = options.getHideSheets();
        List<String> lockCellKeys = options.getLockCellKeys();
        // Ids are taken before any sheet is removed, so report items are also loaded for sheets
        // that end up hidden.
        List<Long> sheetIds = sheets.stream().map(Sheet::getDbId).collect(Collectors.toList());
        Map<String, DynamicObject> reportItems = MultiReportItemBusiness.getReportItemsBySheetIds(sheetIds);
        // Cell keys mapped to "1" when neither their row nor column member is hidden; the
        // dynamic-cell helpers receive this map and may add to it.
        Map<String, String> showItems = new HashMap<>(100);
        //把要隐藏的sheet移除
        if (!CollectionUtils.isEmpty(hideSheetIds)) {
            // Hidden sheet ids arrive as strings, so each db id is compared through
            // String.valueOf; the options' own sheet list is changed in place.
            sheets.removeIf(v -> hideSheetIds.contains(String.valueOf(v.getDbId())));
        }
        //按照动态表单展示规则筛选sheet
        SheetCollectionVo sheetCollectionVo = DeclareReportHelpService.loadTemplateSheetByCurrentData(options.getRequestModel(), options.getCurrentMap());
        // A null or empty visibility result leaves the sheet list unchanged.
        if(sheetCollectionVo != null && !sheetCollectionVo.isEmpty()){
            List<Long>  hideDynSheetIds = sheetCollectionVo.getSheetVos().stream().filter(v-> !v.isVisiable()).map(SheetVo::getId)
                    .collect(Collectors.toList());
            if(EmptyCheckUtils.isNotEmpty(hideDynSheetIds)){
                sheets.removeIf(v -> hideDynSheetIds.contains(v.getDbId()));
            }
        }

        Map<String, Map<String, String>> sheetCellMap = new HashMap<>(sheets.size());
        Map<String, String> sheetIdNames = new HashMap<>(sheets.size());

        //处理动态行单元格
        Map<String, List<List<Cell>>> dynamicRowMap = new HashMap<>();
        Map<String, DynamicRowCellVo> dynamicRowCellMap = new HashMap<>(16);
        // Holds column positions to hide; it is reset for each sheet because positions only mean
        // something within one sheet.
        List<Integer> hideColIndex = null;
        for(Sheet e:sheets){
            sheetIdNames.put(e.getDbIdStr(),e.getName());
            Map<String,String> cellsMap = new HashMap<>(16);
            //当前sheet下，宏模板的动态行单元统计
            List<TemplateDynamicRowVo>  templateDynamicRowList = new ArrayList<>(16);
            hideColIndex = new ArrayList<>(10);
            String sheetName = e.getName();
            List<Integer> hideRowList = null;
            // Row-number hiding is looked up by sheet name, and the indexes are zero-based
            // positions in the sheet's row list.
            if(hideRowByRowNum != null){
                hideRowList= hideRowByRowNum.get(sheetName);
            }
            List<List<Cell>> rowList = e.getRowList();
            for(int i = 0, minI = rowList.size(); i <minI; i ++){
                List<Cell> cellList = rowList.get(i);
                //只要有其中一个单元格要隐藏 则整行都不显示
                boolean isHideRowByRowNum = hideRowList != null && !CollectionUtils.isEmpty(hideRowList) && hideRowList.contains(i);
                // The row member is the text before the first "#" of a cell key; one matching cell
                // in the row is enough to hide every cell of that row.
                boolean isHideRowByRowKey = !CollectionUtils.isEmpty(hideRows) &&
                        cellList.stream().anyMatch(c -> c.getCellKey() != null && c.getCellKey().contains("#") && hideRows.contains(c.getCellKey().split("#")[0]));
                if (isHideRowByRowNum || isHideRowByRowKey) {
                    cellList.forEach(c -> {
                        c.setHide(true);
                    });
                }
                for (Cell cell : cellList) {
                    String cellKey = cell.getCellKey();
                    //补充sheetName 前端判断提示用（例如：判断非空提示时需要提示sxxx表xxx单元格为必填项）
                    cell.setSheetName(sheetName);
                    // A cell with no key, or a key without "#", is a static label. It gets a
                    // default style with horizontal alignment 0 when unset, is always locked, and
                    // skips all further steps, so it never enters cellsMap or showItems.
                    if (StringUtil.isBlank(cellKey) || !cellKey.contains("#")) {
                        if(cell.getStyle() == null){
                            cell.setStyle(new Style());
                        }
                        Style style = cell.getStyle();
                        if(style.gethAlign() == null){
                            style.sethAlign(0);
                        }
                        style.setLocked(Boolean.TRUE);
                        continue;
                    }
                    cell.setCellKey(cellKey);
                    // cellsMap collects every keyed cell of this sheet; it feeds the dynamic-row
                    // map and becomes this sheet's entry in sheetCellMap.
                    cellsMap.put(cellKey,cellKey);
                    //处理单元格的名称补充
                    DynamicObject reportItem = reportItems.get(cellKey);
                    // Only cells with a report item are marked as dimension cells; their row and
                    // column names fall back to "" when the item lacks that side.
                    if (reportItem != null) {
                        cell.setDimensionCell(true);
                        cell.setRowName(reportItem.getDynamicObject("row") != null ? reportItem.getDynamicObject("row").getString("name") : "");
                        cell.setColumnName(reportItem.getDynamicObject("col") != null ? reportItem.getDynamicObject("col").getString("name") : "");
                    }

                    //单元格是否要隐藏
                    DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
                    // A hidden column is recorded by position rather than hidden at once, so the
                    // pass after the row loop can also hide the label cells in that column that
                    // have no key.
                    if (!CollectionUtils.isEmpty(hideCols) && hideCols.contains(cellKeyVo.getColMember())) {
                        int hideCol = cell.getCol();
                        if (!hideColIndex.contains(hideCol)) {
                            hideColIndex.add(hideCol);
                        }
                    }

                    //处理是否隐藏风险提示信息
                    if (!CollectionUtils.isEmpty(hideModificationNotes) && hideModificationNotes.contains(cellKeyVo.getColMember())) {
                        cell.setHideModificationNote(true);
                    }

                    //处理填报项目是否展示（行次或者列次）
                    if(isShowItem(hideRows, cellKeyVo, hideCols)){
                        showItems.put(cellKey,"1");
                    }

                    //设置单元格公式
                    cell.setFormulaVo(cellTypeMap.get(cell.getCellKey()));

                    //黑名单业务中存储了部分单元格背景色，这些颜色是不需要的
                    if (cell.getStyle() != null && COLOR_BLACK_LIST.contains(cell.getStyle().getBackColor()) && cell.getStyle().getBackColor() != null) {
                        cell.getStyle().setBackColor(null);
                    }
                    //默认清空样式，除了部分模版
                    if(cell.getStyle() != null && !TEMPLATE_WHITE_LIST.contains(templateType)){
                        cell.getStyle().setBackColor(null);
                        cell.getStyle().setForeColor(null);
                        cell.getStyle().setFont(null);
                    }

                    // 处理数据缺失单元格
                    MultiDiTemplateHelper.handleDataUnavailable(cell);

                    //处理动态行添加按钮--宏模版
                    MultiDiTemplateHelper.handleTemplateDynCell(cell,cellList,cellKeyVo,templateDynamicRowList,showItems,options);
                }
            }

            // Second pass over the whole sheet: every cell in a recorded column is hidden, with or
            // without a key.
            if (!CollectionUtils.isEmpty(hideColIndex)) {
                for (List<Cell> cells : rowList) {
                    for (Cell cell : cells) {
                        if (hideColIndex.contains(cell.getCol())) {
                            cell.setHide(true);
                        }
                    }
                }
            }

            // Dynamic row and column cells are left to the dynamic-cell handling, and a listed key
            // is only locked when the cell already has a style.
            if (!CollectionUtils.isEmpty(lockCellKeys)) {
                for (List<Cell> cells : rowList) {
                    for (Cell cell : cells) {
                        //如果是动态行，不需要处理
                        if (cell.isDynRowCell() || cell.isDynColCell()) {
                            continue;
                        }
                        if (cell.getCellKey() != null && lockCellKeys.contains(cell.getCellKey()) && cell.getStyle() != null) {
                            cell.getStyle().setLocked(true);
                        }
                    }
                }
            }

            //处理动态行和添加按钮的数据 -- 大数据模版
            if (TemplateTypeBusiness.isBigDataTemplate(templateType)) {
                MultiTemplateDynCellService.setDynamicRowCellMap(templateDynamicRowList, dynamicRowCellMap);
            } else {
                MultiDiTemplateHelper.setDynamicRowMap(dynamicRowMap, templateDynamicRowList, cellsMap);
            }
            sheetCellMap.put(e.getDbIdStr(),cellsMap);
        }

        // The hide, lock and show rules are applied to each cell held in dynamicRowMap through
        // handleDynCell, using the same option lists as the main loop.
        if (!CollectionUtils.isEmpty(dynamicRowMap) && !TemplateTypeBusiness.isBigDataTemplate(templateType)) {
            dynamicRowMap.values().stream()
                    .flatMap(List::stream)
                    .flatMap(List::stream)
                    .forEach(cell -> {
                        MultiDiTemplateHelper.handleDynCell(cell, hideRows, hideCols, hideModificationNotes, lockCellKeys, showItems);
                    });
        }
        // When big-data dynamic rows exist, each entry is wrapped as a row list and the wrapped
        // map fully replaces dynamicRowMap.
        if(EmptyCheckUtils.isNotEmpty(dynamicRowCellMap)){
            Map<String, List<List<Cell>>> newDynamicRow = new HashMap<>(16);
            dynamicRowCellMap.forEach((k, v)->{
                newDynamicRow.put(k, new DynamicRowCellVisitor(v));
            });
            dynamicRowMap = newDynamicRow;
        }

        TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplate(sheets);
        templateVo.setDynamicRow(dynamicRowMap);
        templateVo.setSheetIdNames(sheetIdNames);
        templateVo.setTemplateId(templateId);

        // Big-data templates return no sheet cell map and no show-item map.
        if (TemplateTypeBusiness.isBigDataTemplate(templateType)) {
            templateVo.setSheetCellMap(null);
            templateVo.setShowItems(null);
        } else {
            templateVo.setSheetCellMap(sheetCellMap);
            templateVo.setShowItems(showItems);
        }
        templateVo.setDynamicRowCellMap(dynamicRowCellMap);

        // Config-map parsing runs last, on the finished TemplateVo, and only for non-big-data
        // templates.
        if (!TemplateTypeBusiness.isBigDataTemplate(templateType)) {
            TemplateConfigMapBusiness.parseMultiTemplateByConfigMap(
                    options.getRequestModel(),
                    templateVo,
                    options.getCurrentMap(),
                    options.getTypeMap(),
                    options.getDynamicRowList(),
                    options.getParamMap());
        }
        return templateVo;
    }

    /**
     * 处理填报项目是否展示（行次或者列次）
     * @param hideRows
     * @param cellKeyVo
     * @param hideCols
     * @return
     */
    private static boolean isShowItem(List<String> hideRows ,DeclareCellKeyVo cellKeyVo,List<String> hideCols){
        // Null or empty lists hide nothing; a cell counts as shown only when its row member is not
        // hidden and its column member is not hidden.
        return (CollectionUtils.isEmpty(hideRows) || !hideRows.contains(cellKeyVo.getRowMember()))
                && (CollectionUtils.isEmpty(hideCols) || !hideCols.contains(cellKeyVo.getColMember()));
    }


    /**
     * The sheet source is chosen by priority: template number, then template id, then the template
     * found by type, dimensions and dates. The result maps sheet id to content tag in that sheet
     * order. It is null when no template matches or no sheets are found, and sheets without a tag
     * are left out.
     */
    public static Map<Long, String> queryContentTagMap(Long templateId, String templateNumber, String templateType,
        DimensionCollectionVo dimensions, Date startDate, Date endDate) {

        List<DynamicObject> sheets;
        if(!StringUtil.isEmpty(templateNumber)){
            sheets = MultiTemplateBusiness.queryTemplateSheetByNumber(templateNumber,dimensions, startDate, endDate);
        } else if(templateId != null) {
            sheets = MultiTemplateBusiness.queryTemplateSheetById(templateId, dimensions, startDate, endDate);
        } else {
            DynamicObject templateInfo = getTemplateIdByDimensionAndTemplateType(templateType, dimensions, startDate, endDate);
            if(templateInfo == null){
                return null;
            }
            // Here the template's entry sheets are used as they stand, with no sheet-level
            // dimension or date filter.
            sheets = templateInfo.getDynamicObjectCollection("sheetentry").stream()
                .map(sheet -> sheet.getDynamicObject("entrysheet"))
                .collect(Collectors.toList());
        }

        if(CollectionUtils.isEmpty(sheets)){
            return null;
        }
        Map<Long, String> sheetsContentTagByIds = MultiSheetBusiness.querySheetsContentTagByIds(sheets.stream().map(sheet -> sheet.getLong("id")).collect(Collectors.toList()));

        // Rebuilds the tag map in the order of the sheets list; LinkedHashMap keeps that order,
        // and a repeated id keeps its first tag.
        LinkedHashMap<Long, String> sheetsContentTagByIdsAfterSort = sheets.stream()
            .map(sheet -> sheet.getLong("id"))
            .collect(Collectors.toList()).stream()
            .filter(sheetsContentTagByIds::containsKey)
            .collect(Collectors.toMap(
                id -> id,           // key
                sheetsContentTagByIds::get, // value
            (oldVal, newVal) -> oldVal,  // 处理重复key情况
            LinkedHashMap::new
            ));

        return sheetsContentTagByIdsAfterSort;
    }

    /**
     * 报表树选项
     * @param requestModel
     * @param responseModel
     * @param selectNode
     * @param sourceFrom
     * @param currentData
     * @return
     */
    public static Map<String,Object> loadTreeByCurrentData(DeclareRequestModel requestModel,DeclareResponseModel responseModel,String selectNode,
                                                           String sourceFrom,Map<String,String> currentData) {
        //按照动态表单展示规则筛选sheet
        SheetCollectionVo sheetCollectionVo = DeclareReportHelpService.loadTemplateSheetByCurrentData(requestModel, currentData);
        // No sheets at all yields an empty map; only visible sheets become tree nodes.
        if (EmptyCheckUtils.isEmpty(sheetCollectionVo.getSheetVos())) {
            return Collections.emptyMap();
        }
        List<TreeNode> allTreeData = new ArrayList<>(16);
        for(SheetVo sheetVo : sheetCollectionVo.getSheetVos()) {
            boolean isDisplay = sheetVo.isVisiable();
            if(isDisplay) {
                TreeNode treeNode = new TreeNode();
                treeNode.setId(String.valueOf(sheetVo.getId()));
                treeNode.setType(sheetVo.getShowName());
                treeNode.setText(sheetVo.getShowName());
                // A sheet with a null or 0 parent id is a root node and gets no parent id.
                if(sheetVo.getParentId() == null || sheetVo.getParentId() == 0L){
                } else {
                    treeNode.setParentid(String.valueOf(sheetVo.getParentId()));
                }
                allTreeData.add(treeNode);
            }
        }
        if(EmptyCheckUtils.isNotEmpty(allTreeData)){
            // The nodes are nested into trees; "selected" is the type, which holds the show name,
            // of the first root node.
            List<TreeNode> treeNodes = TreeUtils.buildWithChildren(allTreeData);
            Map<String,Object> data = new HashMap<>(2);
            data.put("treeData",treeNodes);
            data.put("selected",treeNodes.get(0).getType());
            return data;
        }
        return Collections.emptyMap();
    }



    /**
     * Builds one SheetVo per template entry whose sheet passes the validity filter, in entry
     * order. Visibility starts from the entry flag, may be overridden by the entry's visibility
     * formula evaluated on currentData and the business map, and the calculate flag is then
     * derived from the result. It returns an empty collection when there are no entries or no
     * valid sheets.
     */
    public static SheetCollectionVo loadTemplateSheetByCurrentData(DeclareRequestModel requestModel, Map<String,String> currentData) {
        List<DynamicObject> sheetDynamics = MultiTemplateDao.queryTemplateSheetsById(requestModel.getTemplateId());
        if(CollectionUtils.isEmpty(sheetDynamics)) {
            return new SheetCollectionVo();
        }
        // The validity filter needs sheet ids, while the entries are keyed by their own entry id.
        List<Object> sheetIds = sheetDynamics.stream().map(v->v.getLong("entrysheet.id")).collect(Collectors.toList());
        String selectProperties = "id,number,name,enable,status,startdate,enddate,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id," +
                "dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id," +
                "dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid,showname";
        //根据条件过滤有效sheet
        List<DynamicObject> volidSheetDynamics = queryVolidSheetByConditions(sheetIds, requestModel, selectProperties);
        if (EmptyCheckUtils.isEmpty(volidSheetDynamics)) {
            return new SheetCollectionVo();
        }
        /* 判断有效sheet,没有筛选条件放行，有筛选条件判定是否存在于已筛选的集合中*/
        Map<Long,DynamicObject> volidSheetMap = volidSheetDynamics.stream().collect(Collectors.toMap(k -> k.getLong("id"), v->v,(v1,v2) ->v1));
        Map<Long,DynamicObject> sheetDynamicsMap = sheetDynamics.stream().collect(Collectors.toMap(k -> k.getLong("id"), v->v,(v1,v2) ->v1));
        List<SheetVo> sheetVos = new ArrayList<>(16);
        Map<Long,SheetVo> sheetVoMap = new LinkedHashMap<>(16);;
        List<SheetFormulaVo> formulaVos = new ArrayList<>(16);
        for(DynamicObject sheetDynamic : sheetDynamics) {
            Long sheetId = sheetDynamic.getLong("entrysheet.id");
            Long parentId = sheetDynamic.getLong("pid");
            String visableFlag = sheetDynamic.getString("entryisdisplay");
            String visiableformula= sheetDynamic.getString("visiableformula");
            String calulateFlag = sheetDynamic.getString("entryiscalculate");
            DynamicObject sheet = volidSheetMap.get(sheetId);
            if(sheet != null){
                SheetVo sheetVo = new SheetVo();
                sheetVo.setId(sheetId);
                sheetVo.setVisiableFlag(visableFlag);
                sheetVo.setCalulateFlag(calulateFlag);
                sheetVo.setVisiableFormula(visiableformula);
                // A sheet is visible unless its flag is exactly "0", so a null flag shows it.
                sheetVo.setVisiable(!"0".equals(visableFlag));//不为0标识显示
                sheetVo.setCalulate(isSheetCalulate(sheetVo));
                sheetVo.setNumber(sheet.getString("number"));
                sheetVo.setName(sheet.getString("name"));
                sheetVo.setShowName(sheet.getString("showname"));
                // A parent entry that is not among this template's entries makes the sheet a root;
                // otherwise the parent entry is translated into its sheet id.
                if(parentId == 0 || !sheetDynamicsMap.containsKey(parentId)){
                    sheetVo.setParentId(null);
                } else {
                    DynamicObject parentSheetDynamic = sheetDynamicsMap.get(parentId);
                    sheetVo.setParentId(parentSheetDynamic.getLong("entrysheet.id"));
                }
                List<SheetFormulaVo> sheetFormulaList = parseSheetFormulaVo(sheetVo);
                if(EmptyCheckUtils.isNotEmpty(sheetFormulaList)) {
                    formulaVos.addAll(sheetFormulaList);
                }
                sheetVoMap.put(sheetId, sheetVo);
                sheetVos.add(sheetVo);
            }
        }

        if(EmptyCheckUtils.isNotEmpty(formulaVos)) {
            Map<String,String> param  = requestModel.getBusinessMap();
            // A null currentData is replaced by an empty map before the formula context is built.
            currentData = currentData != null ? currentData : Collections.emptyMap();
            SimpleFormulaContext context = new SimpleFormulaContext(currentData,param,null);
            for(SheetFormulaVo sheetFormulaVo : formulaVos) {
                SheetVo sheetVo = sheetVoMap.get(sheetFormulaVo.getSheetId());
                // Every collected formula is calculated, but only "visiable" results change the
                // sheet. The calculate flag is recomputed because it depends on visibility: with
                // calculate flag "2", a result of "0" makes the sheet both hidden and not
                // calculated.
                String value = context.calculate(sheetFormulaVo);
                if("visiable".equals(sheetFormulaVo.getSheetFormulaType())) { //是否显示计算逻辑
                    sheetVo.setVisiable(!"0".equals(value));
                    sheetVo.setCalulate(isSheetCalulate(sheetVo));
                }
            }
        }
        return new SheetCollectionVo(sheetVos);
    }

    /**
     * 当前sheet是否参与计算，取决于计算标识和显示状态
     * @param sheetVo
     * @return
     */
    private static boolean isSheetCalulate(SheetVo sheetVo) {
        // Flag "0" never calculates, flag "2" calculates only while visible, and any other value,
        // including null, always calculates.
        if("0".equals(sheetVo.getCalulateFlag()) || (!sheetVo.isVisiable() && "2".equals(sheetVo.getCalulateFlag()))) {
            return false;
        }
        return true;
    }
    //"visiableformula"
    private static List<SheetFormulaVo> parseSheetFormulaVo(SheetVo sheetVo) {
        // Only the visibility formula is turned into a SheetFormulaVo, so the list holds zero or
        // one entry.
        List<SheetFormulaVo> vos = new ArrayList<>(2);
        //是否显示计算逻辑
        if(StringUtils.isNotBlank(sheetVo.getVisiableFormula())) {
            SheetFormulaVo vo = new SheetFormulaVo();
            vo.setSheetId(sheetVo.getId());
            vo.setFormulaType("1");//申报表动态公式参数定义表达式,1或属性
            // A random formula key is created on every load, so keys are not stable between calls.
            vo.setFormulaKey(UUID.randomUUID().toString());
            vo.setFormula(sheetVo.getVisiableFormula());
            vo.setSheetFormulaType("visiable");//visiable是否显示计算逻辑,calculate是否参与计算
            vos.add(vo);
        }
        return vos;
    }


    private static List<DynamicObject> queryVolidSheetByConditions(List<Object> sheetIds,DeclareRequestModel requestModel,String selectProperties) {

        // Both date bounds are parsed from the same getSkssqq value, so validity is checked
        // against a single date.
        Date startDate = DateUtils.stringToDate2(requestModel.getSkssqq());
        Date endDate = DateUtils.stringToDate2(requestModel.getSkssqq());
        return queryVolidSheetByConditions(sheetIds,startDate,endDate,requestModel.getDimensions(),selectProperties);
    }


    /**
     * Loads the enabled "tpo_sheet" records for the ids and puts them back into sheetIds order.
     * Ids with no enabled record drop out, and a repeated record keeps the later one. The result
     * is then filtered to records intersecting all given dimensions, and finally by date and
     * status.
     */
    public static List<DynamicObject> queryVolidSheetByConditions(List<Object> sheetIds,Date startDate,Date endDate,DimensionCollectionVo dimensionCollectionVo,String selectProperties) {
        // 查询启用的sheet
        List<DynamicObject> sheetDynamicObject = DimensionMemberBusiness.queryEnableDimensionObjectByEntityIdAndIds(
                "tpo_sheet",
                sheetIds,
                selectProperties
        );

        Map<Object, DynamicObject> idMap = sheetDynamicObject.stream()
                .filter(obj -> obj.get("id") != null)
                .collect(Collectors.toMap(obj -> obj.get("id"), obj -> obj, (existing, replacement) -> replacement));

        // 按 sheetIds 顺序构造新 sheetDynamicObject
        List<DynamicObject> sheetDynamicObjectAfterSort = sheetIds.stream()
                .filter(idMap::containsKey)
                .map(idMap::get)
                .collect(Collectors.toList());

        // 使用 filterDynamicObjectsByDimension 过滤
        List<DynamicObject> dynamicObjects = DimensionMemberBusiness.filterDynamicObjectsByDimension(
                sheetDynamicObjectAfterSort,
                dimensionCollectionVo,
                DimensionComparisonTypeEnum.ALL_INTERSECTS
        );

        // 按时间过滤
        List<DynamicObject> volidSheetDynamics = DimensionMemberBusiness.filterByDateAndStatus(dynamicObjects,startDate, endDate);
        return volidSheetDynamics;

    }

    /**
     * A null template or one with no sheet entries yields a new mutable empty list, so callers
     * such as generateSheets can safely call removeIf on the result.
     */
    public static List<DynamicObject> queryTemplateSheetsByTemplateObj(DynamicObject templateDynamicObject, DimensionCollectionVo dimensionCollectionVo, Date startDate, Date endDate) {
        if (templateDynamicObject == null) {
            return new ArrayList<>(0);
        }
        List<DynamicObject> sheetEntry = templateDynamicObject.getDynamicObjectCollection("sheetentry");
        if(CollectionUtils.isEmpty(sheetEntry)) {
            return new ArrayList<>(0);
        }
        List<Object> sheetIds = sheetEntry.stream().map(v->v.getLong("entrysheet.id")).collect(Collectors.toList());
        // Same fields as the display-rule query, plus "content_tag".
        String selectProperties = "id,number,name,enable,status,startdate,enddate,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id," +
                "dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id," +
                "dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid,showname,content_tag";
        //根据条件过滤有效sheet
        List<DynamicObject> volidSheetDynamics = queryVolidSheetByConditions(sheetIds, startDate, endDate,dimensionCollectionVo ,selectProperties);
        return volidSheetDynamics;
    }

    /**
     * Delegates directly to the cell summary service for the request.
     */
    public static Map<String, CellSummaryVo> queryCellSummaryMap(DeclareRequestModel requestModel) {
        return TemplateCellSummaryService.getTemplateByCellSummary(requestModel);
    }
}
