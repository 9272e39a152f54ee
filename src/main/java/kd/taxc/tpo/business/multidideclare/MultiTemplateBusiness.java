/*
 * Serves as the business entry point for multi-dimensional declaration templates
 * (tpo_multi_template) and their worksheets. It passes plain lookups to MultiTemplateDao and
 * heavier work to MultiTemplateService and the dimension helpers. Sheet selection follows one
 * pattern throughout: resolve a template, read its sheet entries, then keep the sheets whose
 * dimensions match and whose dates and status fit the declaration period. Validation methods
 * return the offending sheets rather than throwing. The builder methods turn selected sheets into
 * Sheet domain objects and parse them into TemplateVo and TemplateStructureVo results.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.tpo.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareBaseDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetCollectionVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.CellSummaryVo;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.bdtaxr.common.vo.TemplateStructureVo;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;
import kd.taxc.tpo.common.enums.DimensionComparisonTypeEnum;
import kd.taxc.tpo.common.vo.GetTemplateOptions;

public class MultiTemplateBusiness {

    /**
     * Groups sheet objects under the string form of their template id, loading every template
     * because null ids are passed. A key is created only inside the sheet-entry loop, so templates
     * without sheet entries have no key in the result.
     */
    public static Map<String, List<DynamicObject>> queryTemplateSheetMap() {
        Map<String, List<DynamicObject>> result = new HashMap<>(10);
        DynamicObject[] dynamicObjects = queryTemplateByIds(null);
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
            DynamicObjectCollection sheetEntry = dynamicObject.getDynamicObjectCollection("sheetentry");
            sheetEntry.stream().forEach(entry -> {
                List<DynamicObject> sheetList = result.computeIfAbsent(dynamicObject.getString("id"), v -> new ArrayList<>(10));
                // Stores the referenced sheet object of each entry, not the entry row, in entry
                // order.
                sheetList.add(entry.getDynamicObject("entrysheet"));
            });
        });
        return result;
    }

    /**
     * 批量获取纳税申报模版多维表模板数据
     *
     * @param ids 主键ids(为空则查询全部)
     * @return 模板数据集合
     */
    public static DynamicObject[] queryTemplateByIds(List<Long> ids) {
        return MultiTemplateDao.queryTemplateByIds(ids);
    }

    /**
     * 获取纳税申报模版多维表模板数据
     *
     * @param id 模板主键
     * @return 模板数据
     */
    public static DynamicObject queryTemplateById(Long id) {
        DynamicObject[] dynamicObjects = MultiTemplateDao.queryTemplateByIds(Collections.singletonList(id));
        // Returns the first loaded row, or null when the DAO returns null or an empty array, so
        // callers must check for null.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            return dynamicObjects[0];
        }
        return null;
    }

    /**
     * 获取纳税申报模版-工作表主键集合
     *
     * @param id 模板主键
     * @return 工作表主键集合
     */
    public static List<Long> queryTemplateSheetIdsById(Long id) {
        return MultiTemplateDao.queryTemplateSheetIdsById(id);
    }

    /**
     * 获取纳税申报模版-工作表主键集合
     *
     * @param ids 模板主键集合
     * @return 工作表主键集合
     */
    public static List<Long> queryTemplateSheetIdsByIds(List<Long> ids) {
        return MultiTemplateDao.queryTemplateSheetIdsByIds(ids);
    }

    /**
     * 获取纳税申报模版多维表模板数据
     *
     * @param number 模板编号
     * @return 模板数据
     */
    public static DynamicObject queryTemplateByNumber(String number) {
        return MultiTemplateDao.queryTemplateByNumber(number);
    }


    /**
     * 获取纳税申报模版多维表-工作表数据
     *
     * @param id 模板主键
     * @return 模板-工作表数据
     */
    public static List<DynamicObject> queryTemplateSheetsById(Long id) {
        return MultiTemplateDao.queryTemplateSheetsById(id);
    }

    /**
     * 获取纳税申报模版多维表-工作表数据
     *
     * @param number 模板编号
     * @return 模板-工作表数据
     */
    public static List<DynamicObject> queryTemplateSheetsByNumber(String number) {
        return MultiTemplateDao.queryTemplateSheetsByNumber(number);
    }

    /**
     * 获取纳税申报模版多维表-工作表数据
     *
     * @param templateId           模板主键
     * @param dimensionCollectionVo 维度组合
     * @param startDate            开始时间
     * @param endDate              结束时间
     * @return 模板-工作表数据
     */
    public static List<DynamicObject> queryTemplateSheetById(Long templateId, DimensionCollectionVo dimensionCollectionVo, Date startDate, Date endDate) {
        DynamicObject templateDynamicObject = queryTemplateById(templateId);
        // A missing template yields an empty mutable list rather than null, so stream calls on the
        // result stay valid.
        if (templateDynamicObject == null) {
            return new ArrayList<>(0);
        }
        return queryTemplateSheetsByTemplateObj(templateDynamicObject, dimensionCollectionVo, startDate, endDate);
    }

    /**
     * 根据纳税申报模版多维表-工作表数据获取可用工作表
     * @param templateDynamicObject    模板工作表
     * @param dimensionCollectionVo 维度组合
     * @param startDate 开始时间
     * @param endDate 结束时间
     */
    public static List<DynamicObject> queryTemplateSheetsByTemplateObj(DynamicObject templateDynamicObject, DimensionCollectionVo dimensionCollectionVo, Date startDate, Date endDate) {
        return MultiTemplateService.queryTemplateSheetsByTemplateObj(templateDynamicObject, dimensionCollectionVo, startDate, endDate);
    }

    /**
     * 获取纳税申报模版多维表-工作表数据
     *
     * @param templateNumber       模板编号
     * @param dimensionCollectionVo 维度组合
     * @param startDate            开始时间
     * @param endDate              结束时间
     * @return 模板-工作表数据
     */
    public static List<DynamicObject> queryTemplateSheetByNumber(String templateNumber, DimensionCollectionVo dimensionCollectionVo, Date startDate, Date endDate) {

        DynamicObject templateDynamicObject = queryTemplateByNumber(templateNumber);
        List<DynamicObject> sheetEntry = templateDynamicObject.getDynamicObjectCollection("sheetentry");
        if (CollectionUtils.isEmpty(sheetEntry)) {
            return new ArrayList<>();
        }
        //根据开始时间、结束时间、可用状态、工作表
        List<Object> sheetIds = sheetEntry.stream().map(v -> v.getLong("entrysheet.id")).collect(Collectors.toList());
        return MultiTemplateService.queryVolidSheetByConditions(sheetIds, startDate, endDate, dimensionCollectionVo, "id,number,name,enable,status,startdate,enddate,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid,showname");
    }

    /**
     * 获取纳税申报模版多维表-工作表主键集合
     *
     * @param id                   模板主键
     * @param dimensionCollectionVo 维度组合
     * @param startDate            开始时间
     * @param endDate              结束时间
     * @return 工作表主键集合
     */
    public static List<Long> queryTemplateSheetIdsById(Long id, DimensionCollectionVo dimensionCollectionVo, Date startDate, Date endDate) {

        // The ids keep the order of the sheets returned by the filtered query.
        List<DynamicObject> sheets = queryTemplateSheetById(id, dimensionCollectionVo, startDate, endDate);
        return sheets.stream().map(sheet -> sheet.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据报表维度组合校验工作表
     *
     * @param sheetDynamicObjects   工作表
     * @param templateTypeDimensionMember 模版维度组合
     * @param startDate             开始时间
     * @param endDate               结束时间
     * @return 返回无效的工作表
     */
    public static List<DynamicObject> checkSheetEntryByTemplateDimension(List<DynamicObject> sheetDynamicObjects, DimensionCollectionVo templateTypeDimensionMember, Date startDate, Date endDate) {
        // Filtering runs in two stages: first the sheets whose dimensions all intersect the
        // template's, then those valid by date and status. The result is the complement of the
        // survivors, compared by id. Example: for sheets 1, 2 and 3, where 2 fails the dimension
        // check and 3 lies outside the period, the method returns [2, 3].
        List<DynamicObject> dynamicObjects = DimensionMemberBusiness.filterDynamicObjectsByDimension(sheetDynamicObjects, templateTypeDimensionMember, DimensionComparisonTypeEnum.ALL_INTERSECTS);
        List<DynamicObject> volidSheetDynamics = DimensionMemberBusiness.filterByDateAndStatus(dynamicObjects, startDate, endDate);
        List<Long> correctSheetIds = volidSheetDynamics.stream().map(sheet -> sheet.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> errorSheets = sheetDynamicObjects.stream().filter(sheet -> !correctSheetIds.contains(sheet.getLong("id"))).collect(Collectors.toList());
        return errorSheets;
    }

    /**
     * 检验工作表页签名称使用规则
     *
     * @param sheetDynamic 工作表
     * @return 返回页签名称使用规则校验不通过的工作表
     */
    public static List<DynamicObject> checkSheetEntryByShowName(List<DynamicObject> sheetDynamic) {
        // A set is used because one sheet can clash with several others and should be reported
        // once. Iteration order of the returned list is therefore not defined.
        Set<DynamicObject> errorSheets = new HashSet<>();
        Map<String, List<DynamicObject>> sheetShowNameMap = new HashMap<>(8);
        // 分组
        for (DynamicObject sheetEntity : sheetDynamic) {
            String showName = sheetEntity.getString("showname");
            // Sheets are grouped by showname. Rows whose showname is null share a single null key,
            // because HashMap accepts null keys.
            sheetShowNameMap.computeIfAbsent(showName, k -> new ArrayList<>()).add(sheetEntity);
        }
        // 遍历每个分组
        for (List<DynamicObject> sheets : sheetShowNameMap.values()) {
            if (sheets.size() < 2) {
                continue; // 如果分组内只有一个 sheet，则不需要处理
            }
            // 两两比较维度
            for (int i = 0; i < sheets.size() - 1; i++) {
                DynamicObject sheetA = sheets.get(i);
                DimensionCollectionVo dimensionA = DimensionMemberService.getDimensionByDynObject(sheetA);
                for (int j = i + 1; j < sheets.size(); j++) {
                    DynamicObject sheetB = sheets.get(j);
                    DimensionCollectionVo dimensionB = DimensionMemberService.getDimensionByDynObject(sheetB);
                    // 比较维度
                    if (DimensionMemberRelationService.compareDimension(dimensionA, dimensionB, DimensionComparisonTypeEnum.ALL_INTERSECTS)) {
                        errorSheets.add(sheetA);
                        errorSheets.add(sheetB);
                    }
                }
            }
        }
        // 返回不符合规则的 sheet 列表
        return new ArrayList<>(errorSheets);
    }

    /**
     * 查询多维表申报表模板-申报表
     *
     * @param dimensionCollectionVo 维度组合
     * @return 模版-工作表集合
     */
    public static List<DynamicObject> queryTemplatesEqualsDimension(DimensionCollectionVo dimensionCollectionVo) {
        String selectProperties = "id,number,name,enable,status,startdate,enddate,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid,templatetype";
        // Keeps only templates whose dimensions equal the given combination exactly
        // (FULL_EQUALITY). Sheet-entry fields are not loaded.
        return DimensionMemberService.queryEntityIdsByDimMap("tpo_multi_template",
                dimensionCollectionVo,
                DimensionComparisonTypeEnum.FULL_EQUALITY, selectProperties);
    }

    /**
     * 查询多维表申报表模板-申报表
     *
     * @param dimensionCollectionVo 维度组合
     * @return 模版-工作表集合
     */
    public static List<DynamicObject> queryTemplatesAllIntersectsDimension(DimensionCollectionVo dimensionCollectionVo) {
        String selectProperties = "id,number,name,enable,status,startdate,enddate,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid,templatetype,sheetentry,sheetentry.entrysheet,sheetentry.entrysheet.id,sheetentry.entryisdisplay,sheetentry.seq";
        // Uses intersection matching (ALL_INTERSECTS) instead of equality, and also selects the
        // sheet entries with their display flag and sequence. The date/status filters and
        // queryTemplateIdList rely on these fields.
        return DimensionMemberService.queryEntityIdsByDimMap("tpo_multi_template",
                dimensionCollectionVo,
                DimensionComparisonTypeEnum.ALL_INTERSECTS, selectProperties);
    }


    /**
     * 根据模板id和维度信息获取模板信息
     *
     * @param templateId             模板id
     * @param templateNumber         模板编码
     * @param templateTypeNumber     模板类型编码
     * @param dimensions             维度
     * @param startDate              开始日期
     * @param endDate                结束日期
     */
    public static TemplateVo getBaseTemplateVo(Long templateId, String templateNumber, String templateTypeNumber,
                                                 DimensionCollectionVo dimensions, Date startDate, Date endDate) {
        DynamicObject templateDynamicObject = null;
        // The template is resolved in priority order: a non-null, non-zero id, then a non-blank
        // number, then a lookup by template type, dimensions and period. A null or zero id is
        // treated as absent.
        if (templateId == null || templateId.equals(0L)) {
            if (!StringUtil.isEmpty(templateNumber)) {
                templateDynamicObject = queryTemplateByNumber(templateNumber);
            } else {
                templateDynamicObject = MultiTemplateService.getTemplateIdByDimensionAndTemplateType(templateTypeNumber, dimensions, startDate, endDate);
            }
        } else {
            templateDynamicObject = queryTemplateById(templateId);
        }
        if (templateDynamicObject == null) {
            return null;
        }
        // The parameters are overwritten with the loaded row's values, so the result carries the
        // real id and number even when the template was found by number or type.
        templateId = templateDynamicObject.getLong("id");
        templateNumber = templateDynamicObject.getString("number");
        String templateName = templateDynamicObject.getString("name");
        List<Sheet> sheetEntities = MultiTemplateService.generateSheets(templateDynamicObject, dimensions, startDate, endDate);
        // Returns null, not an empty VO, when no sheet is valid for the dimensions and period or
        // when the template has no number.
        if (CollectionUtils.isEmpty(sheetEntities) || StringUtil.isEmpty(templateNumber)) {
            return null;
        }
        TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplateId(templateId);
        templateVo.setTemplateNumber(templateNumber);
        templateVo.setTemplate(sheetEntities);
        templateVo.setTemplateName(templateName);
        return templateVo;
    }

    /**
     * 解析模板
     *
     * @param getTemplateVo 申报模型
     */
    public static TemplateVo parseTemplate(GetTemplateVo getTemplateVo) {
        DeclareRequestModel requestModel = getTemplateVo.getRequestModel();
        List<Sheet> baseTemplate = requestModel.getBaseTemplate();
        GetTemplateOptions getTemplateOptions = new GetTemplateOptions(getTemplateVo);
        //更新工作表内容
        Map<Object, DynamicObject> sheetsMap = BusinessDataServiceHelper.loadFromCache(baseTemplate.stream()
                .map(Sheet::getDbId).toArray(), "tpo_sheet");
        List<DynamicObject> sheetsList = new ArrayList<>(sheetsMap.values());
        List<Sheet> newSheets = MultiSheetBusiness.buildSheetEntitiesBySheetDyn(sheetsList);
        getTemplateOptions.setSheets(newSheets);
        return MultiTemplateService.parseTemplate(getTemplateOptions);
    }

    /**
     * 获取模版-全量工作表数据结构
     *
     * @param templateId            模版主键
     * @param templateTypeNumber    模版类型编码
     * @param dimensions            维度
     * @param startDate             开始时间
     * @param endDate               结束时间
     */
    public static TemplateStructureVo getTemplateStructrue(Long templateId, String templateTypeNumber, DimensionCollectionVo dimensions, Date startDate, Date endDate) {
        // 获取模板-工作表
        List<DynamicObject> sheetDynamics = queryTemplateSheetById(templateId, dimensions, startDate, endDate);
        // 获取工作表数据结构
        List<Sheet> sheets = MultiSheetBusiness.buildSheetEntitiesBySheetDyn(sheetDynamics);
        // Style rules are keyed per cell for the selected sheets and declaration dimensions. The
        // parser uses them to decide each cell's type.
        Map<String, FormulaVo> cellTypeMap = MultiDiBusinessRuleHelper.getStyleRuleBySheetIds(sheets.stream().map(Sheet::getDbId).collect(Collectors.toList()), dimensions);
        GetTemplateOptions options = new GetTemplateOptions();
        options.setSheets(sheets);
        options.setCellTypeMap(cellTypeMap);
        options.setTemplateType(templateTypeNumber);
        options.setTemplateId(templateId);
        // 解析模板信息
        TemplateVo templateVo = MultiTemplateService.parseTemplate(options);

        // 获取表单字段和类型对应关系
        DeclareRequestModel requestModel = new DeclareRequestModel();
        // The period is written to the request model as formatted strings, with skssqz as the end
        // date and skssqq as the start date. The model id is looked up from the number of the
        // TSCOO1 model and cast to Long from the response data.
        requestModel.setSkssqz(DateUtils.format(endDate));
        requestModel.setSkssqq(DateUtils.format(startDate));
        requestModel.setModelId((Long) DeclareBaseDataServiceHelper.queryModelIdByNumber(MultiTableEnum.TSCOO1.getModel()).getData());
        requestModel.setTemplateId(templateId);
        requestModel.setDimensions(dimensions);
        requestModel.setBaseTemplate(sheets);
        // The field-type map is built from the same sheets that were parsed, so the template and
        // type map in the result describe one structure.
        Map<String, EntityField> typeMap = MultiDataService.getFieldsTypeToShowByNewTemplateAndVersion(requestModel, null);
        // 模板和模板类型对应关系
        TemplateStructureVo result = new TemplateStructureVo();
        result.setTemplate(templateVo);
        result.setTypeMap(typeMap);
        return result;
    }

    /**
     * 查询模板工作表的内容标签
     * @param templateId 模板主键
     * @param templateNumber 模板编码
     * @param templateType 模板类型
     * @param dimensions 申报维度
     * @param startDate 申报开始期间
     * @param endDate 申报结束期间
     * @return 工作表主键与内容标签的映射
     */
    public static Map<Long, String> queryContentTagMap(Long templateId, String templateNumber, String templateType,DimensionCollectionVo dimensions, Date startDate, Date endDate) {
        return MultiTemplateService.queryContentTagMap(templateId, templateNumber, templateType, dimensions, startDate, endDate);
    }

    /**
     * 加载树形结构数据
     *
     * @param requestModel 申报数据
     * @param responseModel 申报表模版
     * @param selectNode 当前选中的节点
     * @param sourceFrom 数据来源
     * @param currentData 当前数据
     */
    public static Map<String, Object> loadTreeByCurrentData(DeclareRequestModel requestModel, DeclareResponseModel responseModel, String selectNode, String sourceFrom, Map<String, String> currentData) {
        return MultiTemplateService.loadTreeByCurrentData(requestModel, responseModel, selectNode, sourceFrom, currentData);
    }

    /**
     * 根据当前数据加载模板工作表
     *
     * @param requestModel 申报数据
     * @param currentData 当前数据
     */
    public static SheetCollectionVo loadTemplateSheetByCurrentData(DeclareRequestModel requestModel, Map<String, String> currentData) {
        return MultiTemplateService.loadTemplateSheetByCurrentData(requestModel, currentData);
    }

    /**
     * 查询符合模板类型、维度和期间的模板主键
     * @param requestModel 申报数据
     * @return 模板主键集合
     */
    public static List<Long> queryTemplateIdList(DeclareRequestModel requestModel) {
        String templateTypeNumber = requestModel.getTemplateType();
        DimensionCollectionVo dimensions = requestModel.getDimensions();
        // A blank start date defaults to 1970-01-01, so the lower bound is always set. A blank end
        // date is passed as null to the date filter.
        Date startDate = StringUtil.isNotBlank(requestModel.getSkssqq()) ? DateUtils.stringToDate2(requestModel.getSkssqq()) : DateUtils.stringToDate2("1970-01-01");
        Date endDate = StringUtil.isNotBlank(requestModel.getSkssqz()) ? DateUtils.stringToDate2(requestModel.getSkssqz()) : null;
        // Candidates are templates whose dimensions intersect the request's, then narrowed to
        // those valid for the period and enabled by status.
        List<DynamicObject> templates = DimensionMemberBusiness.filterByDateAndStatus(queryTemplatesAllIntersectsDimension(dimensions), startDate, endDate);
        if(CollectionUtils.isEmpty(templates)) {
            return Collections.emptyList();
        }
        templates = templates.stream().filter(template -> {
            DynamicObject templateType = template.getDynamicObject("templatetype");
            // Templates without a template type are dropped. A null requested type matches
            // nothing, because equals on a non-null number returns false.
            return templateType != null && templateType.getString("number").equals(templateTypeNumber);
        }).collect(Collectors.toList());
        if(EmptyCheckUtils.isNotEmpty(templates)){
            // The ids keep the order of the filtered template list. An empty match returns an
            // immutable empty list.
            return templates.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * 查询模版单元格汇总信息
     */
    public static Map<String, CellSummaryVo> queryCellSummaryMap(DeclareRequestModel requestModel) {
        return MultiTemplateService.queryCellSummaryMap(requestModel);
    }
}
