/*
 * Runs consistency checks over the tax report sheet configuration loaded for the requested sheet
 * ids, and turns each problem found into a SheetCheckFixDto. checkFix loads one SheetConfigVo and
 * attaches the options to it. It then runs the dynamic row, report item, rule and cell checks in
 * that order, each adding to one shared result list. Most checks either group objects by a key
 * (number, template plus report item, cell key) and report any group of more than one, or look a
 * key up in a map that the config prepares and report it when it is absent. Two builders turn
 * base-data objects or cells into result rows, joining ids, numbers and sheet data with commas.
 */
package kd.taxc.tpo.business.multidideclare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.taxc.bdtaxr.common.dto.SheetCheckFixDto;
import kd.taxc.bdtaxr.common.dto.SheetCheckFixOptions;
import kd.taxc.bdtaxr.common.enums.SheetFixTypeEnum;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.common.enums.DimensionComparisonTypeEnum;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;
import kd.taxc.tpo.common.vo.SheetConfigVo;

public class SbModelCheckFixService {
    private static Log      logger = LogFactory.getLog(SbModelCheckFixService.class);

    /** 分隔符 */
    public static final String DELIMITER = ",";

    /**
     * 模型检测修复
     * @param options 检测参数
     * @return 检测结果
     */
    public static List<SheetCheckFixDto> checkFix(SheetCheckFixOptions options) {
        // When the options name no sheets, an empty list is returned and no configuration is
        // fetched.
        List<Long> sheetIds = options.getSheetIds();
        List<SheetCheckFixDto> checkFixDtos = new ArrayList<>(10);
        if(EmptyCheckUtils.isEmpty(sheetIds)) {
            return checkFixDtos;
        }
        // 获取配置数据
        SheetConfigVo configVo = SbModelCheckFixDao.fetchSheetConfigData(sheetIds);
        // The options must be attached before any check runs, because checkRowColMaping reads them
        // from configVo to decide whether it runs at all.
        configVo.setOptions(options);
        // 检测动态行配置
        checkDynRow(configVo, checkFixDtos);
        // 检测报表项目
        checkReportItem(configVo, checkFixDtos);
        // 检测规则
        checkRule(configVo, checkFixDtos);
        // 检测单元格
        checkSheet(configVo, checkFixDtos);
        // Results appear in check order: dynamic rows, then report items, then rules, then cells.
        // Each group keeps its own internal order.
        return checkFixDtos;
    }

    /**
     * 检测动态行配置
     * @param configVo 配置数据
     * @param checkFixDtos 检测结果
     */
    private static void checkDynRow(SheetConfigVo configVo, List<SheetCheckFixDto> checkFixDtos) {
        // 是否存在编号重复的动态行
        checkNumberRepeat(configVo.getDynrowDyns(), "dynrow_no", configVo, checkFixDtos);
    }

    /**
     * 检测报表项目及行列成员
     * 1.是否存在编码重复的报表项目
     * 2.报表项目有效性
     * 3.行列成员是否存在编码重复
     * @param configVo 配置数据
     * @param checkFixDtos 检测结果
     */
    private static void checkReportItem(
                                        SheetConfigVo configVo,
                                        List<SheetCheckFixDto> checkFixDtos) {
        // 是否存在编码重复的报表项目
        checkNumberRepeat(configVo.getReportItemDyns(), "number", configVo, checkFixDtos);
        
        // 检测报表项目有效性
        checkReportItemVolid(configVo, checkFixDtos);

        // 是否存在编码重复的行
        checkNumberRepeat(configVo.getRowDyns(), "number", configVo, checkFixDtos);
        // 是否存在编码重复的列
        checkNumberRepeat(configVo.getColDyns(), "number", configVo, checkFixDtos);

    }

    /**
     * 检测报表项目有效性
     * 1.报表项目row,col是否为空
     * 2.报表项目是否没有生成单元
     * @param configVo 检测配置
     * @param checkFixDtos 检测结果
     */
    private static void checkReportItemVolid(SheetConfigVo configVo, List<SheetCheckFixDto> checkFixDtos) {
        // With no report items loaded, neither validity pass has anything to examine.
        if(EmptyCheckUtils.isEmpty(configVo.getReportItemDyns())) {
            return;
        }
        // Each report item missing its row or column reference gets its own BASEDATA_VOLID row.
        // The suffix is appended to the enum's title so the reason is visible.
        for (DynamicObject reportItem : configVo.getReportItemDyns()) {
            // 报表项目row或col是否为空
            if (reportItem.getDynamicObject("row") == null || reportItem.getDynamicObject("col") == null) {
                // 构建检测结果对象
                SheetCheckFixDto fixDto = buildBaseDataCheckDto(SheetFixTypeEnum.BASEDATA_VOLID, Lists.newArrayList(reportItem), "number", configVo);
                fixDto.setFixTitle(fixDto.getFixTitle() + "：row,col not exist。");
                checkFixDtos.add(fixDto);
            }
        }
        // 报表项目是否没有生成单元
        for (DynamicObject reportItem : configVo.getReportItemDyns()) {
            // cellMap is keyed by report item number, so an item numbered "A1" with no "A1" key
            // gets a REPORTITEM_NOTCELL row. An item already flagged in the first loop can be
            // flagged again here.
            String number = reportItem.getString("number");
            if (!configVo.getCellMap().containsKey(number)) {
                checkFixDtos.add(buildBaseDataCheckDto(SheetFixTypeEnum.REPORTITEM_NOTCELL, Lists.newArrayList(reportItem), "number", configVo));
            }
        }
    }

    /**
     * 检测规则
     * 1.是否存在编码重复的取数/校验/填报数据规则
     * 2.同一单元是否存在维度重复的取数规则
     * @param configVo 配置数据
     * @param checkFixDtos 检测结果
     */
    private static void checkRule(SheetConfigVo configVo, List<SheetCheckFixDto> checkFixDtos) {
        // 取数规则检测
        doOneCheckFormula(configVo, configVo.getFetchRelations(), configVo.getFetchDyns(), checkFixDtos);
        // 校验规则检测
        doOneCheckFormula(configVo, configVo.getCheckRelations(), configVo.getCheckDyns(), checkFixDtos);
        // 填报数据规则检测
        doOneCheckFormula(configVo, configVo.getStyleRelations(), configVo.getStyleDyns(), checkFixDtos);
    }

    /**
     * 规则检测
     * 1.编码重复的规则 checkNumberRepeat
     * 2.模板和报表项目重复的规则 checkRuleRelationsRepeat
     * @param configVo 配置数据
     * @param ruleRelations 规则关系
     * @param rules 规则集合
     * @param checkFixDtos 检测结果
     */
    private static void doOneCheckFormula(
                                          SheetConfigVo configVo,
                                          List<DynamicObject> ruleRelations, List<DynamicObject> rules,
                                          List<SheetCheckFixDto> checkFixDtos) {
        // 是否存在编码重复的规则
        checkNumberRepeat(rules, "number", configVo, checkFixDtos);
        // 同一单元是否存在维度重复的取数规则
        checkRuleRelationsRepeat(configVo, ruleRelations, checkFixDtos);
    }

    /**
     * 取数规则
     * 模板和报表项目重复且维度存在相交的记录
     * @param configVo 配置数据
     * @param ruleRelations 规则关系
     * @param checkFixDtos 检测结果
     */
    private static void checkRuleRelationsRepeat(SheetConfigVo configVo, List<DynamicObject> ruleRelations, List<SheetCheckFixDto> checkFixDtos) {
        // An empty relation list produces no rows. This also avoids the get(0) below failing on an
        // empty list.
        if(EmptyCheckUtils.isEmpty(ruleRelations)) {
            return;
        }
        // 分组下 报表项目和模板重复的数据
        Map<String, List<DynamicObject>> collect = ruleRelations.stream().collect(Collectors.groupingBy(k -> k.getString("template.id") + "_" + k.getString("reportitem.id")));
        // 仅对取数规则校验分组下是否存在维度相交的记录
        DynamicObject ruleRelation = ruleRelations.get(0);
        // The first relation's entity name decides for the whole list. Only fetch rule relations
        // are checked for overlapping dimensions. Check and style rule lists only get the
        // number-repeat check in doOneCheckFormula. Relations are grouped by template id and
        // report item id joined with "_", for example "10_20".
        if("tpo_template_rule_fetch".equals(ruleRelation.getDataEntityType().getName())) {
            for (Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
                // Groups holding one relation are skipped. A group with an intersecting pair
                // yields one RELATION_REPEAT row covering every relation in the group, identified
                // by reportitem.number.
                if(entry.getValue().size() > 1 && checkHasDimensionRepeat(entry.getValue())) {
                    checkFixDtos.add(buildBaseDataCheckDto(SheetFixTypeEnum.RELATION_REPEAT, entry.getValue(), "reportitem.number", configVo));
                }
            }
        }
    }

    /**
     * 判断规则维度是否同层级内存在重复
     * @param rules 规则数据
     * @return true-存在相同维度
     */
    private static boolean checkHasDimensionRepeat(List<DynamicObject> rules) {
        // Every ordered pair of rules with different ids is compared, so each pair is tested
        // twice. Work grows with the square of the group size. The method returns on the first
        // intersecting pair. Objects sharing an id are never compared with each other.
        for (DynamicObject rule1 : rules) {
            for (DynamicObject rule2 : rules) {
                if(rule1.getLong("id") != rule2.getLong("id")) {
                    // 存在维度中存在相交
                    if(checkDimensionMemberDuplicate(rule1, rule2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断两个规则维度是否存在维度相交
     * @param currentObj 规则1
     * @param obj 规则2
     * @return true-维度相交
     */
    private static boolean checkDimensionMemberDuplicate(DynamicObject currentObj, DynamicObject obj) {
        // Each rule's dimension members are turned into a DimensionCollectionVo. The two
        // collections are compared with the INTERSECTS mode, so any shared member combination
        // counts as a duplicate.
        DimensionCollectionVo dimensionA = DimensionMemberBusiness.getDimensionByDynObject(currentObj);
        DimensionCollectionVo dimensionB = DimensionMemberBusiness.getDimensionByDynObject(obj);
        return DimensionMemberRelationService.compareDimension(dimensionA, dimensionB, DimensionComparisonTypeEnum.INTERSECTS);
    }

    /**
     * 检测单元格数据
     * 1.是否存在cellkey重复的单元格
     * 2.是否存在未绑定报表项目的单元格
     * 3.是否存在未绑定公式的单元格
     * 4.单元格行列互换映射校验
     * @param configVo 配置数据
     * @param checkFixDtos 检测结果
     */
    private static void checkSheet(SheetConfigVo configVo, List<SheetCheckFixDto> checkFixDtos) {
        // 校验单元格基础数据
        checkCell(configVo, checkFixDtos);
        
        // 校验取数单元格和单元格行列互换
        checkRowColMaping(configVo, checkFixDtos);
    }

    /**
     * 校验单元格基础数据
     * @param configVo 配置数据
     * @param checkFixDtos 检测结果
     */
    private static void checkCell(SheetConfigVo configVo, List<SheetCheckFixDto> checkFixDtos) {
        // 检测单元的cellkey是否重复
        checkCellKeyRepeat(configVo, checkFixDtos);
        // 检测单元格的报表项目是否存在
        checkCellReportItem(configVo, checkFixDtos);
        // 检测单元格是否存在公式
        checkCellFormula(configVo, checkFixDtos);
    }

    /**
     * 检测单元格是否存在报表项目
     * @param configVo 配置数据
     * @param checkFixDtos 检测结果
     */
    private static void checkCellReportItem(SheetConfigVo configVo, List<SheetCheckFixDto> checkFixDtos) {
        // A cell whose key is not a key of the report item map produces its own CELL_NOTREPORTITEM
        // row.
        List<Cell> cells = configVo.getCells();
        Map<String, DynamicObject> reportItemDynMap = configVo.getReportItemDynMap();
        for (Cell cell : cells) {
            if (!reportItemDynMap.containsKey(cell.getCellKey())) {
                checkFixDtos.add(buildCellCheckDto(SheetFixTypeEnum.CELL_NOTREPORTITEM, Lists.newArrayList(cell), configVo));
            }
        }
    }

    /**
     * 检测单元格是否存在公式
     * @param configVo 配置数据
     * @param checkFixDtos 检测结果
     */
    private static void checkCellFormula(SheetConfigVo configVo, List<SheetCheckFixDto> checkFixDtos) {
        // calFormulas is keyed by cell key. Each cell without an entry produces its own
        // CELL_NOTFORMULA row.
        List<Cell> cells = configVo.getCells();
        Map<String, FormulaVo> calFormulas = configVo.getCalFormulas();
        for (Cell cell : cells) {
            if (!calFormulas.containsKey(cell.getCellKey())) {
                checkFixDtos.add(buildCellCheckDto(SheetFixTypeEnum.CELL_NOTFORMULA, Lists.newArrayList(cell), configVo));
            }
        }
    }

    /**
     * 判断单元格的cellkey是否存在重复
     * @param configVo 配置数据
     * @param checkFixDtos 检测结果
     */
    private static void checkCellKeyRepeat(SheetConfigVo configVo, List<SheetCheckFixDto> checkFixDtos) {
        List<Cell> cellList = configVo.getCells();
        // Collectors.groupingBy throws NullPointerException if any cell has a null key. Groups
        // with more than one cell become a single CELL_REPEAT row listing that key once.
        Map<String, List<Cell>> collect = cellList.stream().collect(Collectors.groupingBy(v -> v.getCellKey()));
        for (Entry<String, List<Cell>> entry : collect.entrySet()) {
            if(entry.getValue().size() > 1) {
                checkFixDtos.add(buildCellCheckDto(SheetFixTypeEnum.CELL_REPEAT, entry.getValue(), configVo));
            }
        }
    }

    /**
     * 校验单元格行列互换
     * 1.校验单元格是否存在行列映射，映射的实体及属性是否存在
     * 2.校验取数单元格开启行列互换后，校验映射字段是否为数字以及是否为基础资料（字符串型才校验）
     * @param configVo 配置数据
     * @param checkFixDtos 检测结果
     */
    private static void checkRowColMaping(SheetConfigVo configVo, List<SheetCheckFixDto> checkFixDtos) {
        // The entire row/column mapping check, including both passes, is skipped unless the
        // options request it.
        if(!configVo.getOptions().ischeckRowColMaping()) {
            return;
        }
        // 校验单元格是否存在行列映射
        List<Cell> cells = configVo.getCells();
        Map<String, String> rowcolMappingMap = configVo.getRowcolMappingMap();
        for (Cell cell : cells) {
            // First pass: every cell whose key has no entry in rowcolMappingMap gets a
            // CELL_NOTMAPPING row.
            if (!rowcolMappingMap.containsKey(cell.getCellKey())) {
                checkFixDtos.add(buildCellCheckDto(SheetFixTypeEnum.CELL_NOTMAPPING, Lists.newArrayList(cell), configVo));
            }
        }
        // 校验取数单元格开启行列互换后，校验映射字段是否为数字以及是否为基础资料（字符串型才校验）
        for (Cell cell : cells) {
            String cellKey = cell.getCellKey();
            // 取映射的secondCellKey
            String secondCellKey = rowcolMappingMap.get(cellKey);
            // Second pass: only cells mapped to a non-blank second key continue, so cells reported
            // as unmapped above are skipped here.
            if(StringUtil.isBlank(secondCellKey)) {
                continue;
            }
            // The cell's own key supplies the column member used later against colDynMap. The
            // mapped key's row member is treated as the entity metadata id and its column member
            // as the field name.
            DeclareCellKeyVo thirdCellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
            DeclareCellKeyVo secondCellKeyVo = DeclareCellKeyService.getMembersByCellKey(secondCellKey);
            String metaId = secondCellKeyVo.getRowMember();
            String field = secondCellKeyVo.getColMember();
            // When checkNumber rejects metaId, the row gets ENTITY_NOTEXIST with the id appended,
            // and the field checks are skipped because there is no entity to read.
            if(!MetadataDao.checkNumber(metaId)) {
                SheetCheckFixDto sheetCheckFixDto = buildCellCheckDto(SheetFixTypeEnum.ENTITY_NOTEXIST, Lists.newArrayList(cell), configVo);
                sheetCheckFixDto.setFixTitle(sheetCheckFixDto.getFixTitle() + ":" + metaId);
                checkFixDtos.add(sheetCheckFixDto);
                continue;
            }
            // 判断字段
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(metaId);
            // A field missing from the entity's properties yields PROPERTY_NOTEXIST with the field
            // name appended. getProperty below is only reached for existing fields.
            if(!dataEntityType.getProperties().containsKey(field)) {
                SheetCheckFixDto sheetCheckFixDto = buildCellCheckDto(SheetFixTypeEnum.PROPERTY_NOTEXIST, Lists.newArrayList(cell), configVo);
                sheetCheckFixDto.setFixTitle(sheetCheckFixDto.getFixTitle() + ":" + field);
                checkFixDtos.add(sheetCheckFixDto);
                continue;
            }
            DynamicProperty property = dataEntityType.getProperty(field);
            // 字段是数字型或基础资料，判断维度对应的行列单元格是否字符串型，报错给出提示修改
            if(property.getPropertyType() == Integer.class || property.getPropertyType() == Long.class || property instanceof BasedataProp) {
                DynamicObject colObject = configVo.getColDynMap().get(thirdCellKeyVo.getColMember());
                // A column member missing from colDynMap produces no row. A column whose datatype
                // is "date" or "string" gets PROPERTY_VOLID, and the column object, not the cell,
                // is recorded as the base data to fix.
                if(colObject != null) {
                    String dataType = colObject.getString("datatype");
                    if("date".equals(dataType) || "string".equals(dataType)) {
                        SheetCheckFixDto sheetCheckFixDto = buildCellCheckDto(SheetFixTypeEnum.PROPERTY_VOLID, Lists.newArrayList(cell), configVo);
                        sheetCheckFixDto.setFixTitle(sheetCheckFixDto.getFixTitle() + ":" + metaId + "," + field);
                        sheetCheckFixDto.setBasedataEntity(colObject.getDataEntityType().getName());
                        sheetCheckFixDto.setBasedataTable(colObject.getDataEntityType().getAlias());
                        sheetCheckFixDto.setBasedataId(colObject.getString("id"));
                        checkFixDtos.add(sheetCheckFixDto);
                        continue;
                    }
                }
            }
        }
    }

    /**
     * 校验基础资料满足条件的对象是否存在重复
     * @param dynamicObjects 需要检测的动态对象
     * @param numberProperty 动态属性
     * @param configVo 检测配置
     * @param checkFixDtos 检测结果
     */
    private static void checkNumberRepeat(
                                          List<DynamicObject> dynamicObjects, String numberProperty,
                                          SheetConfigVo configVo, List<SheetCheckFixDto> checkFixDtos) {
        // A null or empty list produces no rows.
        if(EmptyCheckUtils.isEmpty(dynamicObjects)) {
            return;
        }
        // Objects are grouped by the value of numberProperty. For example, two dynamic rows with
        // dynrow_no "3" form one group and yield a single BASEDATA_REPEAT row carrying both ids.
        Map<String, List<DynamicObject>> collect = dynamicObjects.stream().collect(Collectors.groupingBy(k -> k.getString(numberProperty)));
        for (Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
            if(entry.getValue().size() > 1) {
                checkFixDtos.add(buildBaseDataCheckDto(SheetFixTypeEnum.BASEDATA_REPEAT, entry.getValue(), numberProperty, configVo));
            }
        }
    }

    /**
     * 构建基础数据检测对象
     * 1.检测类型
     * 2.备注信息，处理方式
     * 3.基础资料类型
     * 4.基础资料table
     * 5.基础资料id
     * 6.基础资料编码
     * 7.报表ids
     * 8.报表编码
     * 9.报表名称
     * @param fixType 检测类型
     * @param baseDataDyns 基础资料集合
     * @param numberProperty 编码属性
     * @param configVo 配置数据
     */
    private static SheetCheckFixDto buildBaseDataCheckDto(
                                                        SheetFixTypeEnum fixType,
                                                        List<DynamicObject> baseDataDyns,
                                                        String numberProperty,
                                                        SheetConfigVo configVo) {
        // Every row starts with type, title, level and suggestions copied from the enum. Callers
        // may later append to the title.
        SheetCheckFixDto checkFixDto = new SheetCheckFixDto();
        // 检测类型
        checkFixDto.setFixType(fixType.getFixType());
        // 备注信息，处理方式
        checkFixDto.setFixTitle(fixType.getFixTitle());
        // 检测级别
        checkFixDto.setLevel(fixType.getLevel());
        // 检测建议
        checkFixDto.setSuggestions(fixType.getSuggestions());
        // For an empty list, only the enum-derived fields are set, and no base data or sheet
        // information is filled.
        if(EmptyCheckUtils.isNotEmpty(baseDataDyns)) {
            // Entity name and table alias come from the first object, so the list is expected to
            // hold a single entity type.
            DynamicObject dynamicObject = baseDataDyns.get(0);
            // 基础资料类型
            checkFixDto.setBasedataEntity(dynamicObject.getDataEntityType().getName());
            // 基础资料table
            checkFixDto.setBasedataTable(dynamicObject.getDataEntityType().getAlias());
            // 基础资料id
            List<Long> basedataIds = baseDataDyns.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            // Ids are converted to strings, deduplicated and joined with commas, so ids 5, 5, 7
            // become "5,7". Numbers are joined the same way.
            checkFixDto.setBasedataId(basedataIds.stream().map(String::valueOf).distinct().collect(Collectors.joining(",")));
            // 基础资料编码
            checkFixDto.setBasedataNumber(baseDataDyns.stream().map(v -> v.getString(numberProperty)).distinct().collect(Collectors.joining(",")));
            // 报表配置数据
            List<DynamicObject> sheetDyns = baseDataDyns.stream()
                    .filter(v -> configVo.getBasedataSheetMap().get(v.getLong("id")) != null)
                    .map(v -> configVo.getBasedataSheetMap().get(v.getLong("id")))
                    .collect(Collectors.toList());
            // Objects whose id is absent from basedataSheetMap are dropped. Sheet id, number and
            // name are set only when at least one object maps to a sheet, each deduplicated
            // separately.
            if(EmptyCheckUtils.isNotEmpty(sheetDyns)) {
                checkFixDto.setSheetId(sheetDyns.stream().map(v -> v.getString("id")).distinct().collect(Collectors.joining(",")));
                checkFixDto.setSheetNumber(sheetDyns.stream().map(v -> v.getString("number")).distinct().collect(Collectors.joining(",")));
                checkFixDto.setSheetName(sheetDyns.stream().map(v -> v.getString("name")).distinct().collect(Collectors.joining(",")));
            }
        }
        return checkFixDto;
    }

    /**
     * 构建单元格检测对象
     * 1.检测类型
     * 2.备注信息，处理方式
     * 3.cellKey
     * 4.报表ids
     * 5.报表编码
     * 6.报表名称
     * @param fixType 检测类型
     * @param cells 单元格集合
     * @param configVo 检测配置
     */
    private static SheetCheckFixDto buildCellCheckDto(
                                        SheetFixTypeEnum fixType,
                                        List<Cell> cells,
                                        SheetConfigVo configVo) {
        SheetCheckFixDto checkFixDto = new SheetCheckFixDto();
        // 检测类型
        checkFixDto.setFixType(fixType.getFixType());
        // 备注信息，处理方式
        checkFixDto.setFixTitle(fixType.getFixTitle());
        // 检测级别
        checkFixDto.setLevel(fixType.getLevel());
        // 检测建议
        checkFixDto.setSuggestions(fixType.getSuggestions());

        // For CELL_REPEAT, all cells share one key, so this joins to a single key. For single-cell
        // checks it is that cell's key.
        checkFixDto.setCellKey(cells.stream().map(v -> v.getCellKey()).distinct().collect(Collectors.joining(",")));
        // 报表配置数据
        checkFixDto.setSheetName(cells.stream().map(v -> v.getSheetName()).distinct().collect(Collectors.joining(",")));
        // Sheet ids are deduplicated and joined as they appear on the cells, with blank ids left
        // in.
        checkFixDto.setSheetId(cells.stream().map(v -> v.getSheetDbId()).distinct().collect(Collectors.joining(",")));
        // Blank sheet ids are skipped here. Every other id must parse as a long and be present in
        // sheetDynMap for its number to be read.
        checkFixDto.setSheetNumber(cells.stream().filter(v -> StringUtil.isNotBlank(v.getSheetDbId())).map(v -> configVo.getSheetDynMap().get(Long.valueOf(v.getSheetDbId())).getString("number")).distinct().collect(Collectors.joining(",")));
        return checkFixDto;
    }
}
