/*
 * Loads, recalculates, checks and saves tax declaration data held as flat string maps keyed by
 * cell keys joined with "#". queryData reads a declaration's main row and its detail cells.
 * refreshData runs a full formula calculation, and changeData cascades from edited cells using the
 * formula set that refreshData put in the response. The getFieldsType* methods build the per-cell
 * EntityField map that changeToShow, checkData and saving use for formatting. saveTaxDeclareData
 * writes the main row and the changed detail cells in one new transaction, then records history
 * and sends messages; saveHisTaxDeclareData snapshots a declaration as JSON by way of queryData.
 */
package kd.taxc.tpo.business.multidideclare;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.domain.MultiEntityField;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness;
import kd.taxc.bdtaxr.business.multidideclare.service.MultiDeclareReportCalculateService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.DeclareReportCalculateFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.DeclareReportStyleCalculateFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportStyleCalculateService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.DeclareReportOpenFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.DeclareReportOpenService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis.DeclareReportSaveHisFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis.service.DeclareReportSaveHisService;
import kd.taxc.bdtaxr.business.tpo.TemplateTypeBusiness;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.domain.EntityFieldVisitor;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.enums.CalTypeEnum;
import kd.taxc.bdtaxr.common.enums.DeclareDataVersionEnum;
import kd.taxc.bdtaxr.common.enums.DeclareServiceV3Enum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareDataSourceEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.refactor.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.context.CheckFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.context.StyleFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.DeclareReportFactory;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.CalFormulaParamVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.vo.SytleCalculateVo;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.tpo.business.formula.MultiParseFormulaService;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;

import org.apache.commons.collections.CollectionUtils;

public class MultiDataService {

    private static Log logger = LogFactory.getLog(MultiDataService.class);

    /**
     * Format for the cache key under which getAllFieldTypeToShow stores its result; the %s
     * receives the model id.
     */
    private static final String MODEL_FIELD_TYPE = "fieldType_%s";
    private static final String TEMPLATE_FIELD_TYPE = "fieldType_%s_%s_%s";
    protected static final String REGETDATA_KEY = "regetdata";

    /**
     * 编辑保存时不需要保存的字段
     */
    private static List<String> editSaveExcludeFields = Lists.newArrayList("billstatus", "billno", "org", "skssqq", "skssqz",
            "templateid", "createtime", "creator", "attachment","sbrq","paydate");
    /**
     * 保存时不需要保存的字段
     */
    private static List<String> saveExcludeFields = Lists.newArrayList("attachment");
    /**
     * 短时间格式字段
     */
    private static List<String> SHORT_TIME = Lists.newArrayList("skssqq", "skssqz");


    /**
     * 初始化加载申报数据
     * @param declareModel
     * @return
     */
    public static DeclareResponseModel queryData(DeclareRequestModel declareModel) {
        DeclareResponseModel responseModel = new DeclareResponseModel();
        // A null request, a missing template id, or no main row for the id all produce an empty
        // response rather than an exception, so callers must treat missing data as an empty model.
        if (null == declareModel) {
            return responseModel;
        }

        Long id = declareModel.getId();

        Map<String, String> data = new HashMap<>(16);
        Long templateId = declareModel.getTemplateId();
        if(null==templateId){
            return responseModel;
        }
        //查询申报主表
        declareModel.setTemplateId(templateId);
        Long fid = declareModel.getId();
        // The main row is matched by its own id, and the detail rows by entryid equal to the same
        // declaration id, so both filters point at one declaration.
        QFilter mianqFilter = new QFilter("id", "=", fid);
        QFilter qFilter = new QFilter("entryid", "=", fid);
        Long modelId = declareModel.getModelId();

        //申报表集信息
        DeclareTable declareTable = MultiTableEnum.getDeclareTable(modelId);
        // MultiTableEnum maps the model id to the pair of main and detail entity names that every
        // later query in this method uses.
        String mainTable = declareTable.getMainTable();
        String detailTable = declareTable.getDetalTable();

        // A comma-separated list of all the main entity's fields; it is split on commas below so
        // each field can be copied into the result map.
        String queryFieds = MetadataUtil.getAllFieldToQuery(mainTable);

        //申报主表行信息
        DynamicObject mainObj = QueryServiceHelper.queryOne(mainTable, queryFieds, new QFilter[] {mianqFilter});
        if (mainObj == null) {
            return responseModel;
        }

        long taxSystem = 1;
        String dataSource = "";
        //获取主表中字段的类型
        EntityInfo entityInfo = MetadataUtil.getEntityById(mainTable);
        Map<String, EntityField> typeMap = new HashMap<>(10);
        if(entityInfo!=null){
            typeMap = entityInfo.getFieldList().stream().collect(Collectors.toMap(k -> k.getFieldId(), v -> v, (k1, k2) -> k1));
        }
        // Each main field except entryentity is stored under "mainTable#field", so a field org on
        // table T becomes "T#org". taxSystem defaults to 1 when the field is absent, and a stored
        // 0 is also treated as 1.
        for (String field : queryFieds.split(",")) {
            if(!"entryentity".equalsIgnoreCase(field)){
                data.put(mainTable + "#" + field, TemplateUtils.dataFormatPreSave(mainObj.get(field), typeMap.get(field)));
                if("taxsystem".equals(field)){
                    taxSystem = mainObj.getLong("taxsystem");
                    if(Objects.equals(taxSystem, 0L)){
                        taxSystem = 1L;
                    }
                }
                if("datatype".equals(field)){
                    dataSource = mainObj.getString(field);
                }
            }
        }
        //查询组织信息
        try{
            // Organisation info is merged after the main fields, so a key returned by
            // getOrgInfoById replaces a main-table value with the same key. Any failure is only
            // logged, which lets the rest of the data load without it.
            long orgId = mainObj.getLong("org");
            data.putAll(YbnsrService.getOrgInfoById(orgId,taxSystem,mainTable,declareModel.getExtendParams()));
        } catch(Exception e){
            logger.error(e);
        }

        List<DynamicRowModel> dynamicRowModels = null;
        //申报表体行信息
        if(TemplateTypeBusiness.isBigDataTemplate(declareModel.getTemplateType())){
           DeclareResponseModel result = MultiDeclareDetailBusiness.queryDetailData(mainObj, declareModel,declareTable);
           data.putAll(result.getData());
           dynamicRowModels = result.getDynRowList();
        } else {
            // Rows come back ordered by index, so when two rows share a cellnumber the later one
            // wins in both maps.
            DynamicObjectCollection temp = QueryServiceHelper.query(detailTable, "cellnumber, dynrowno, index, value, valuetype", new QFilter[] { qFilter }, "index");
            Map<String, String> dynMap = new HashMap<>(100);
            for (DynamicObject d : temp) {
                String cellKey = d.getString("cellnumber");
                String cellValue = d.getString("value");
                data.put(cellKey, cellValue);
                dynMap.put(cellKey, cellValue);
            }
            //如果有动态行，先实例化动态行
            dynamicRowModels = (List<DynamicRowModel>) DeclareServiceV3Enum.getMethod(DeclareServiceV3Enum.GET_DYNROWLISTDATA, declareModel, dynMap);
        }

        responseModel.setId(id);
        responseModel.setTemplateId(templateId);
        responseModel.setData(data);
        responseModel.setDynRowList(dynamicRowModels);
        responseModel.setParamMap(declareModel.getBusinessMap());
        // dataSource is the main row's datatype value, or an empty string when the entity has no
        // such field.
        responseModel.setDataSource(dataSource);
        return responseModel;

    }

    /**
     * 刷新申报计算服务。
     *
     * @param declareModel 声明请求模型。
     * @param formulas 公式集合。
     * @param dynRowList 动态行模型列表。
     * @param typeMap 实体字段类型映射。
     * @return DeclareResponseModel 报告响应模型。
     */
    public static DeclareResponseModel refreshData(DeclareRequestModel declareModel, FormulaCollectionVo formulas, List<DynamicRowModel> dynRowList, Map<String, EntityField> typeMap) {
        DeclareResponseModel responseModel = new DeclareResponseModel();
        // Only a null request short-circuits; a request without templateId still runs the full
        // calculation.
        if (null == declareModel) {
            return responseModel;
        }

        Long id = declareModel.getId();

        Map<String, String> data = new HashMap<>();
        Long templateId = declareModel.getTemplateId();

        Map<String, String> metaMap = declareModel.getMetaDataMap();

        //公式计算参数
        Map<String, String> businessMap = declareModel.getBusinessMap();
        // paramMap gets the business map first and then the report-version formula parameters, so
        // a version parameter replaces a business value that has the same key.
        Map<String, Object> paramMap = new HashMap<>();
        //业务参数
        Map<String, Object> ruleParamMap = declareModel.getRuleParamMap();
        if (declareModel.getExtendParams() != null && declareModel.getExtendParams().size() > 0) {
        }
        if (businessMap != null) {
            paramMap.putAll(businessMap);
        }
        // Created on every call from the request's template type, then read immediately for
        // formula parameters.
        DeclareReportService declareReportService = DeclareReportFactory.createHandler(declareModel.getTemplateType());
        //申报版本参数
        if (declareReportService != null) {
            paramMap.putAll(declareReportService.getFormmulaParams());
        }
        // existed records whether the main row is already stored; its negation is passed to
        // createMutiCnDeclareMain, which returns the taxpayer info map (nsrxxMap) used below as
        // both parameters and data.
        boolean existed = MultiDeclareMainService.existDeclareMainById(MultiTableEnum.getDeclareTable(declareModel.getModelId()), declareModel.getId());
        Map<String, String> nsrxxMap = YbnsrService.createMutiCnDeclareMain(
                declareModel.getModelId(),
                String.valueOf(declareModel.getId()), declareModel.getBillNo(), declareModel.getTemplateType(),
                String.valueOf(declareModel.getOrgId()), declareModel.getSkssqq(), declareModel.getSkssqz(), !existed, declareModel.getExtendParams(),
                declareModel.getTemplateId(), declareModel.getTemplateType(), declareModel.getTaxationsys());

        //待计算公式
        FormulaCalVo formulaModel = new FormulaCalVo(paramMap, ruleParamMap, nsrxxMap, metaMap, templateId, dynRowList);
        formulaModel.setMetaTypeMap(typeMap);
        formulaModel.getParamMap().putAll(nsrxxMap);//加入纳税人信息key-value

        // Dynamic-row values become formula parameters, and the fetch-formula data already
        // captured on those rows is placed into the data map, so the engine starts from existing
        // row results.
        if (CollectionUtils.isNotEmpty(dynRowList)) {
            Map<String, Object> dynMap = DynamicRowService.getDynRowData(dynRowList);
            formulaModel.getParamMap().putAll(dynMap);
            Map<String, String> dynRuleFetchDataMap = DynamicRowService.getDynRowRuleFetchData(dynRowList);//申报获取的取数公式的数据
            if (dynRuleFetchDataMap != null) {
                formulaModel.getDataMap().putAll(dynRuleFetchDataMap);
            }
        }

        //刷新时采用预重算数据替换对应取数公式数据
        Map<String, String> preDataMap = declareModel.getPreData();
        FormulaCollectionVo newFormulas = formulas;
        // Pre-calculated values replace their fetch formulas: each value enters the data map and
        // its key is stripped from a filtered formula copy. For example, preData {"K": "10"} drops
        // K's formula so the engine keeps 10 instead of fetching again.
        if(preDataMap!=null && !preDataMap.isEmpty()){
            formulaModel.getDataMap().putAll(preDataMap);
            newFormulas = removeFormulaByPreData(formulas, preDataMap);
        }
        formulaModel.setFormulas(newFormulas);

        long t1 = System.currentTimeMillis();
        logger.info("开始调用公式服务计算----");
        // ConcurrentHashMap rejects null keys and values, so nsrxxMap and preData must not carry
        // nulls or putAll throws NullPointerException.
        Map<String, String> dataMap = new ConcurrentHashMap<>();
        CalFormulaContext calFormulaContext = new CalFormulaContext();
        dataMap.putAll(nsrxxMap);//合并纳税人信息
        if(preDataMap!=null && !preDataMap.isEmpty()){
            dataMap.putAll(preDataMap);
        }

        //合并模板数据
        formulaModel.setSheetVos(DeclareReportHelpService.loadTemplateSheetByCurrentData(declareModel, dataMap));

        DeclareReportCalculateService calculateService = DeclareReportCalculateFactory.createHandler(declareModel.getTemplateType());
        if(calculateService!=null){
            // The extension hook may change the formula source. When it does, Q formulas are
            // re-parsed, and if the filtered copy is in use, each key found only in the original
            // set is copied back into the copy.
            CalFormulaParamVo calFormulaParamVo = new CalFormulaParamVo(declareModel,calFormulaContext,dataMap,formulaModel,newFormulas,null,CalTypeEnum.REFRESH,null,dynRowList);
            calculateService.beforeCalFormula(calFormulaParamVo);
            if(calFormulaParamVo.getChangeFormula()) {//true 计算过程中是否改变了公式源
                (new MultiParseFormulaService()).reParseQFormula(newFormulas);
                if (newFormulas != formulas) {//将改变的公式源再次合并
                    for (Map.Entry<String, FormulaVo> entry : formulas.getFormulas().entrySet()) {
                        if (null == newFormulas.getFormulas().get(entry.getKey())) {
                            newFormulas.getFormulas().put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
        }

        // The calculation uses newFormulas' formula, rule and m maps, so keys removed for pre-data
        // are skipped unless the hook branch above restored them.
        Map<String, String> calMap = calFormulaContext.initCal(formulaModel, dataMap, newFormulas.getFormulas(), newFormulas.getRformulas(), newFormulas.getMformulas());
        if(calculateService!=null){
            // afterCalFormula receives the original formula set rather than the filtered copy, and
            // gets null for changed keys because this is a full refresh.
            calculateService.afterCalFormula(declareModel,calFormulaContext,dataMap,formulaModel,formulas,null,CalTypeEnum.REFRESH);
        }
        long t2 = System.currentTimeMillis();
        logger.info("调用公式服务计算耗时：{}", (t2 - t1));
        data.putAll(calMap);

        // Results are formatted per cell by typeMap before they are returned; cells without a type
        // entry are passed to the formatter with a null type.
        data = changeToShow(data, formulas.getCelltypeFormulas(), typeMap);

        responseModel.setId(id);
        responseModel.setTemplateId(templateId);
        responseModel.setData(data);
        responseModel.setDynRowList(dynRowList);
        // The response keeps the full original formula set; changeData later reads it through
        // getAllFormulas to cascade edits.
        responseModel.setAllFormulas(formulas);

        return responseModel;
    }

    /**
     * 根据预重算数据，删除对应的取数公式
     * @param allFormulas
     * @param preData
     * @return
     */
    private static FormulaCollectionVo removeFormulaByPreData(FormulaCollectionVo allFormulas, Map<String, String> preData) {
        // Builds a FormulaCollectionVo from allFormulas and removes every pre-data key from its
        // formula, rule, m, q and p maps. Each map is then set back on the new collection.
        if(preData==null || preData.isEmpty()){
            return allFormulas;
        }
        FormulaCollectionVo newFormulas = new FormulaCollectionVo(allFormulas);
        Map<String, FormulaVo> formulaVoMap = newFormulas.getFormulas();
        Map<String, String> ruleFormulasMap = newFormulas.getRformulas();
        Map<String, String> mFormulasMap = newFormulas.getMformulas();
        Map<String, Map<String, String>> qformulasMap = newFormulas.getQformulas();
        Map<String, String> pFormulasMap = newFormulas.getPformulas();
        for(String key : preData.keySet()){//在公式中删除取公式
            formulaVoMap.remove(key);
            ruleFormulasMap.remove(key);
            mFormulasMap.remove(key);
            qformulasMap.remove(key);
            pFormulasMap.remove(key);
        }
        newFormulas.setFormulas(formulaVoMap);
        newFormulas.setRformulas(ruleFormulasMap);
        newFormulas.setMformulas(mFormulasMap);
        newFormulas.setQformulas(qformulasMap);
        newFormulas.setPformulas(pFormulasMap);
        return newFormulas;
    }

    /**
     * 单元格数值改变后
     *
     * @param responseModel
     * @param requestModel
     * @param changeCellMap
     * @param variableKeys  变更的单元格及计算结果
     * @param currentMap    当前单元格的值
     * @return
     */
    public static Map<String, String> changeData(DeclareResponseModel responseModel, DeclareRequestModel requestModel,
                                                 Map<String, String> changeCellMap, Map<String, String> variableKeys, Map<String, String> currentMap,Map<String, EntityField> typeMap) {
        Map<String, String> resultMap = new HashMap<>();
        logger.info("开始进行calExec计算(含级联).....");
        long time = System.currentTimeMillis();
        // Both maps start from the current cell values. The business map goes into paramMap first,
        // so a current value overrides a business parameter with the same key.
        Map<String, String> dataMap = new HashMap<>(16);
        Map<String, Object> paramMap = new HashMap<>(16);
        if (null != requestModel.getBusinessMap()) {//parammap 包含公式中的参数--字典公式用这个
            paramMap.putAll(requestModel.getBusinessMap());
        }
        //datamap 当前填报的数据
        if (null != currentMap) {
            dataMap.putAll(currentMap);
            paramMap.putAll(currentMap);
        }

        FormulaCalVo formulaCalVo = new FormulaCalVo();
        formulaCalVo.setParamMap(paramMap);
        formulaCalVo.setDataMap(dataMap);
        // Report-version formula parameters are added after the current values, so on a key clash
        // they replace them in paramMap.
        DeclareReportService declareReportService =	DeclareReportFactory.createHandler(requestModel.getTemplateType());
        if (declareReportService!=null) {
            formulaCalVo.getParamMap().putAll(declareReportService.getFormmulaParams());
        }
        formulaCalVo.setBusinessParam(requestModel.getRuleParamMap());//业务参数

        // The response must already hold a formula set, such as the one refreshData stores; a null
        // set fails at getFormulas below.
        FormulaCollectionVo allFormulas = responseModel.getAllFormulas();
        formulaCalVo.setFormulas(allFormulas);

        Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
        CalFormulaContext calFormulaContext = new CalFormulaContext();

        DeclareReportCalculateService calculateService = DeclareReportCalculateFactory.createHandler(requestModel.getTemplateType());

        if(calculateService!=null){
            // If the hook changes the formula source, the re-parsed set is written back to the
            // response so later edits cascade with it.
            CalFormulaParamVo calFormulaParamVo = new CalFormulaParamVo(requestModel,calFormulaContext,dataMap,formulaCalVo,allFormulas,variableKeys,CalTypeEnum.CHANGEDATA,changeCellMap,responseModel.getDynRowList());
            calculateService.beforeCalFormula(calFormulaParamVo);
            if(calFormulaParamVo.getChangeFormula()){//true 计算过程中是否改变了公式源
                (new MultiParseFormulaService()).reParseQFormula(allFormulas);
                responseModel.setAllFormulas(allFormulas);//重新解析的公式源存回
            }
        }

        if (variableKeys == null) {
            variableKeys = new HashMap<>(16);
        }
        // For each edited cell, calValues follows the Q formulas and the formula map to add
        // dependent cells to variableKeys, which becomes the set that linkageCal recalculates.
        if (null != changeCellMap) {
            for (Map.Entry<String, String> entry : changeCellMap.entrySet()) {
                String key = entry.getKey();
                //级联计算
                TaxDeclarePluginService.calValues(allFormulas.getQformulas(), formulaVoMap, key, variableKeys);
            }
            // On an override event the edited cells are removed from the cascade set, so the
            // values the user typed are not recalculated over.
            if("overrideDeclareReport".equalsIgnoreCase(requestModel.getCustomEvent())){//覆盖的时候不需要级联计算被人输入的单元格。
                    variableKeys.keySet().removeAll(changeCellMap.keySet());
            }
        }
        //处理级联计算的行数据处理
        Map<String, String> dynamicChangeData = dynamicChangeData(currentMap, variableKeys, formulaVoMap);
        if (!dynamicChangeData.isEmpty()) {
            formulaCalVo.getParamMap().putAll(dynamicChangeData);
        }
        Map<String, String> cformulasMap = allFormulas.getCformulas();
        // 获取规则公式
        Map<String, String> rformulaMap = allFormulas.getRformulas();
        // Calculated entries whose key ends in rownumber, seqno or cjrxh are copied into the data
        // as fixed values; for example, a key ending in seqno with value "3" puts "3" into
        // dataMap.
        for (Map.Entry map : cformulasMap.entrySet()) {
            if (map.getKey().toString().endsWith("rownumber") ||
                    map.getKey().toString().endsWith("seqno") ||
                    map.getKey().toString().endsWith("cjrxh")) {
                dataMap.put(map.getKey().toString(), map.getValue().toString());
            }
        }
        //合并模板数据
        formulaCalVo.setMetaTypeMap(typeMap);
        // Sheets are loaded only after dataMap is complete, including the fixed row-number values
        // above.
        formulaCalVo.setSheetVos(DeclareReportHelpService.loadTemplateSheetByCurrentData(requestModel, dataMap));

        // linkageCal recalculates only the cells in variableKeys, and its result map is what this
        // method returns; afterCalFormula can act on dataMap but cannot change that map reference.
        resultMap = calFormulaContext.linkageCal(variableKeys, dataMap, formulaCalVo, formulaVoMap, rformulaMap);
        if(calculateService!=null){
            calculateService.afterCalFormula(requestModel,calFormulaContext,dataMap,formulaCalVo,allFormulas,variableKeys,CalTypeEnum.CHANGEDATA);
        }
        logger.info("结束calExec计算时间:" + (System.currentTimeMillis() - time));
        return resultMap;
    }

    /**
     * 明细行单元格数值改变后，或新增/删除明细行
     * 传输规则 :{前缀}_{单元格key}
     *
     * @param currentMap
     * @param variableKeys 变更的单元格及计算结果
     * @param formulaVoMap 正向公式集合
     * @return
     */
    private static Map<String, String> dynamicChangeData(Map<String, String> currentMap, Map<String, String> variableKeys, Map<String, FormulaVo> formulaVoMap) {
        // Keeps only variable keys with exactly three "#" parts whose middle part parses as an
        // integer. For "T#2#c" the split gives T, 2 and c, so the new key is "T_T#2#c"; "T#x#c" is
        // skipped because x fails to parse.
        Map<String, String> resultMap = new HashMap<>();
        if (variableKeys != null) {
            for (Map.Entry<String, String> entry : variableKeys.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                boolean isDyn = true;
                String[] splits = k.split("#");
                if (splits.length == 3) {
                    try {
                        Integer.parseInt(splits[1]);
                    } catch (Exception e) {
                        isDyn = false;
                    }
                    if (isDyn) {
                        FormulaVo formulaVo = formulaVoMap.get(k);
                        String newKey = splits[0] + "_" + k;
                        // The current value is copied only when the cell's formula contains "{P[".
                        // currentMap must be non-null whenever such a key is present.
                        if (formulaVo != null &&
                                formulaVo.getFormula() != null &&
                                formulaVo.getFormula().contains("{P[")) {
                            String dynValue = currentMap.get(k);
                            resultMap.put(newKey, dynValue);
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 获取字段类型
     * 已废弃，建议使用 getFieldsTypeToShow
     *
     * @return key:列成员编码 value:字段类型
     */
    @Deprecated
    public static Map<String, MultiEntityField> getAllFieldTypeToShow(Long modeId) {
        // Loads the model's column members on every call and then writes the map to the cache
        // under cacheKey. Entries are keyed by column number and hold datatype, default value,
        // format, max length and name.
        String cacheKey = String.format(MODEL_FIELD_TYPE, modeId);
        Map<String, MultiEntityField> result = null;
        if (result != null) {
            return result;
        }

        QFilter qFilter = new QFilter("model", "=", modeId);

        DynamicObject[] fieldTypes = BusinessDataServiceHelper.load("tpo_col_member", "name,number, datatype, defaultvalue, format, minlength, maxlength", qFilter.toArray());
        // A model with no column members yields an empty map, and nothing is cached.
        if (fieldTypes == null || fieldTypes.length == 0) {
            return new HashMap<>(1);
        }
        result = new HashMap<>(fieldTypes.length);
        for (DynamicObject b : fieldTypes) {
            MultiEntityField entityField = new MultiEntityField();
            entityField.setFieldType(b.getString("datatype"));
            entityField.setDefaultValue(b.getString("defaultvalue"));
            entityField.setFormat(b.getString("format"));
            entityField.setMaxLength(b.getInt("maxlength"));
            entityField.setFieldName(b.getString("name"));
            result.put(b.getString("number"), entityField);
        }

        if (result != null) {
            CacheUtils.put(cacheKey, result);
        }
        fieldTypes = null;
        return result;
    }

    /**
     * Returns null when startDate is null or the record has no entries. Otherwise it keeps each
     * entry for which DateUtils.checkTimeRepeat, given the entry's day-truncated start and end
     * dates and the requested range, returns false. Callers use only the first entry kept.
     */
    private static DynamicObjectCollection filterEffective(DynamicObject obj, Date startDate, Date endDate) {
        if (startDate == null) {
            return null;
        }
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        if (entries.size() == 0) {
            return null;
        }
        DynamicObjectCollection newEntries = new DynamicObjectCollection();
        for (DynamicObject entry : entries) {
            Date beginTime = DateUtils.trunc(entry.getDate("startdate"), "yyyy-MM-dd");
            Date endTime = DateUtils.trunc(entry.getDate("enddate"), "yyyy-MM-dd");
            if (!DateUtils.checkTimeRepeat(beginTime, endTime, startDate, endDate)) {
                newEntries.add(entry);
            }
        }
        return newEntries;
    }

    /**
     * 获取填报模板的字段类型
     *
     * @param modeId
     * @param templateId
     * @return
     */
    public static Map<String, EntityField> getFieldsTypeToShow(Long modeId, Long templateId, List<DynamicRowModel> dynList) {
        // Builds the per-cell type map in layers: column types by column member, then report items
        // mapping each cell key to its column's type, then JSON data-format rules that override
        // single cells, and finally dynamic-row expansion.
        Map<String, EntityField> result = null;

        //获取表字段对应的数据类型
        Map<String, EntityField> colEntityFields = MultiReportItemBusiness.getEntityFieldsByModelId(modeId);
        if (EmptyCheckUtils.isEmpty(colEntityFields)) {
            return new HashMap<>(1);
        }
        //获取报表项目。
        Map<String, DynamicObject> reportItems = MultiDiTemplateHelper.getReportItemsByTemplate(templateId.toString());
        //包括行项目
        result = new HashMap<>(reportItems.size());

        //cellKey=主表名#科目编码#行号
        for (String cellKey : reportItems.keySet()) {
            // Report items whose key lacks "#" have no column rule and get no type.
            if (!cellKey.contains("#")) {//未设置的列规则
                continue;
            }
            DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
            EntityField e = colEntityFields.get(cellKeyVo.getColMember());
            if (e == null) {
                continue;
            }
            // Within this call, the same EntityField instance is put under every cell of its
            // column, and setFieldId overwrites its id each time, so the shared object ends up
            // holding the last cell key assigned.
            e.setFieldId(cellKey);
            result.put(cellKey, e);
        }

        Map<String, String> dataFormatRules = MultiDiBusinessRuleHelper.getDataFormatRuleByTemplate(templateId);
        if (dataFormatRules != null && dataFormatRules.size() > 0) {
            for (Map.Entry<String, String> dataFormatRule : dataFormatRules.entrySet()) {
                String key = dataFormatRule.getKey();
                String formula = dataFormatRule.getValue();
                try {
                    // A rule that fails to parse is logged and skipped, so that cell keeps the
                    // type inherited from its column.
                    EntityField entityField = JsonUtil.fromJson(formula, EntityField.class);
                    result.put(key, entityField);
                } catch (Exception e) {
                    logger.error(e);
                    logger.error("{}:{}公式配置错误!", key, formula);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(dynList)) {
            // Dynamic-row expansion is applied only when dynamic rows exist; otherwise the map is
            // returned as built.
            return getAllFieldsType(result, dynList);
        }
        reportItems = null;

        return result;
    }

    /**
     * @param requestModel
     * @param dynList
     * @return
     */
    public static Map<String, EntityField> getFieldsTypeToShowByNewTemplate(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        // Same layering as getFieldsTypeToShow, but report items and format rules come from the
        // request's template sheets, and format rules are also filtered by the request's
        // dimensions.
        Map<String, EntityField> result = null;

        //获取表字段对应的数据类型
        Map<String, EntityField> colEntityFields = MultiReportItemBusiness.getEntityFieldsByModelId(requestModel.getModelId());
        if (EmptyCheckUtils.isEmpty(colEntityFields)) {
            return new HashMap<>(1);
        }
        //获取报表项目。
        List<Long> sheetIds = MultiDiServiceUtils.getTemplateSheetIds(requestModel);
        Map<String, DynamicObject> reportItems = MultiReportItemBusiness.getReportItemsBySheetIds(sheetIds);
        //包括行项目
        result = new HashMap<>(reportItems.size());

        //cellKey=主表名#科目编码#行号
        for (String cellKey : reportItems.keySet()) {
            if (!cellKey.contains("#")) {//未设置的列规则
                continue;
            }
            DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
            EntityField e = colEntityFields.get(cellKeyVo.getColMember());
            if (e == null) {
                continue;
            }
            e.setFieldId(cellKey);
            result.put(cellKey, e);
        }

        Map<String, String> dataFormatRules = MultiDiBusinessRuleHelper.getDataFormatRuleBySheetIds(sheetIds,requestModel.getDimensions());
        if (dataFormatRules != null && dataFormatRules.size() > 0) {

            for (Map.Entry<String, String> dataFormatRule : dataFormatRules.entrySet()) {
                String key = dataFormatRule.getKey();
                String formula = dataFormatRule.getValue();
                try {
                    EntityField entityField = JsonUtil.fromJson(formula, EntityField.class);
                    result.put(key, entityField);
                } catch (Exception e) {
                    logger.error(e);
                    logger.error("{}:{}公式配置错误!", key, formula);
                }
            }
        }
        reportItems = null;

        // 大企业或其他 明细类型处理
        if (TemplateTypeBusiness.isBigDataTemplate(requestModel.getTemplateType())) {
            // Big-data templates return the map wrapped in an EntityFieldVisitor and skip
            // dynamic-row expansion.
            return new EntityFieldVisitor(result);
        }

        if (CollectionUtils.isNotEmpty(dynList)) {
            return getAllFieldsType(result, dynList);
        }
        return result;
    }

    /**
     * 获取模版的字段类型，带版本设置的等公式的维度匹配
     *
     * @param modeId
     * @param templateId
     * @param startDate
     * @param endDate
     * @return
     */
    public static Map<String, EntityField> getFieldsTypeToShowByVersion(Long modeId, Long templateId, List<DynamicRowModel> dynList, Date startDate, Date endDate) {
        // Builds column types directly from the model's column records so that format and max
        // length can follow the entry in effect for the period. The first entry kept by
        // filterEffective wins; with none, the column's own format and max length apply.
        Map<String, EntityField> result = null;

        DynamicObject[] fieldTypes = MultiReportItemBusiness.getColNumberByModelId(modeId);
        if (fieldTypes == null || fieldTypes.length == 0) {
            return new HashMap<>(1);
        }
        Map<String, EntityField> colEntityFields = new HashMap<>(fieldTypes.length);
        for (DynamicObject b : fieldTypes) {
            // Columns with a blank number are skipped, so they never receive a type.
            if (StringUtil.isBlank(b.getString("number"))) {
                continue;
            }
            EntityField entityField = new EntityField();
            entityField.setFieldType(b.getString("datatype"));
            entityField.setDefaultValue(b.getString("defaultvalue"));
            DynamicObjectCollection fitEntries = filterEffective(b, startDate, endDate);
            if (fitEntries != null && fitEntries.size() > 0) {
                DynamicObject entry = fitEntries.get(0);
                entityField.setFormatStr(entry.getString("entryformat"));
                entityField.setMaxLength(entry.getInt("entrymaxlength"));
            } else {
                entityField.setFormatStr(b.getString("format"));
                entityField.setMaxLength(b.getInt("maxlength"));
            }
            colEntityFields.put(b.getString("number"), entityField);
        }

        Map<String, DynamicObject> reportItems = MultiDiTemplateHelper.getReportItemsByTemplate(templateId.toString());
        //包括行项目
        result = new HashMap<>(reportItems.size());

        //cellKey=主表名#科目编码#行号
        for (String cellKey : reportItems.keySet()) {
            if (!cellKey.contains("#")) {//未设置的列规则
                continue;
            }
            DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
            EntityField e = colEntityFields.get(cellKeyVo.getColMember());
            if (e == null) {
                continue;
            }
            e.setFieldId(cellKey);
            result.put(cellKey, e);
        }

        // Format rules from the template override the period-specific column type for the cells
        // they name.
        Map<String, String> dataFormatRules = MultiDiBusinessRuleHelper.getDataFormatRuleByTemplate(templateId);
        if (dataFormatRules != null && dataFormatRules.size() > 0) {
            for (Map.Entry<String, String> dataFormatRule : dataFormatRules.entrySet()) {
                String key = dataFormatRule.getKey();
                String formula = dataFormatRule.getValue();
                try {
                    EntityField entityField = JsonUtil.fromJson(formula, EntityField.class);
                    result.put(key, entityField);
                } catch (Exception e) {
                    logger.error(e);
                    logger.error("{}:{}公式配置错误!", key, formula);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(dynList)) {
            return getAllFieldsType(result, dynList);
        }
        reportItems = null;

        return result;
    }

    /**
     * @param requestModel
     * @param dynList
     * @return
     */
    public static Map<String, EntityField> getFieldsTypeToShowByNewTemplateAndVersion(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        // Combines the period-aware column types with sheet-based lookup. The period comes from
        // the request's skssqq and skssqz strings; if startDate cannot be built, filterEffective
        // returns null and column defaults apply.
        Map<String, EntityField> result = null;
        Date startDate = DateUtils.stringToDate(requestModel.getSkssqq());
        Date endDate = DateUtils.stringToDate(requestModel.getSkssqz());
        DynamicObject[] fieldTypes = MultiReportItemBusiness.getColNumberByModelId(requestModel.getModelId());
        if (fieldTypes == null || fieldTypes.length == 0) {
            return new HashMap<>(1);
        }
        Map<String, EntityField> colEntityFields = new HashMap<>(fieldTypes.length);
        for (DynamicObject b : fieldTypes) {
            if (StringUtil.isBlank(b.getString("number"))) {
                continue;
            }
            EntityField entityField = new EntityField();
            entityField.setFieldType(b.getString("datatype"));
            entityField.setDefaultValue(b.getString("defaultvalue"));
            DynamicObjectCollection fitEntries = filterEffective(b, startDate, endDate);
            if (fitEntries != null && fitEntries.size() > 0) {
                DynamicObject entry = fitEntries.get(0);
                entityField.setFormatStr(entry.getString("entryformat"));
                entityField.setMaxLength(entry.getInt("entrymaxlength"));
            } else {
                entityField.setFormatStr(b.getString("format"));
                entityField.setMaxLength(b.getInt("maxlength"));
            }
            colEntityFields.put(b.getString("number"), entityField);
        }

        List<Long> sheetIds = MultiDiServiceUtils.getTemplateSheetIds(requestModel);
        Map<String, DynamicObject> reportItems = MultiReportItemBusiness.getReportItemsBySheetIds(sheetIds);
        //包括行项目
        result = new HashMap<>(reportItems.size());

        //cellKey=主表名#科目编码#行号
        for (String cellKey : reportItems.keySet()) {
            if (!cellKey.contains("#")) {//未设置的列规则
                continue;
            }
            DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
            EntityField e = colEntityFields.get(cellKeyVo.getColMember());
            if (e == null) {
                continue;
            }
            e.setFieldId(cellKey);
            result.put(cellKey, e);
        }

        Map<String, String> dataFormatRules = MultiDiBusinessRuleHelper.getDataFormatRuleBySheetIds(sheetIds, requestModel.getDimensions());
        if (dataFormatRules != null && dataFormatRules.size() > 0) {
            for (Map.Entry<String, String> dataFormatRule : dataFormatRules.entrySet()) {
                String key = dataFormatRule.getKey();
                String formula = dataFormatRule.getValue();
                try {
                    EntityField entityField = JsonUtil.fromJson(formula, EntityField.class);
                    result.put(key, entityField);
                } catch (Exception e) {
                    logger.error(e);
                    logger.error("{}:{}公式配置错误!", key, formula);
                }
            }
        }
        fieldTypes = null;
        reportItems = null;

        // 大企业或其他 明细类型处理
        if (TemplateTypeBusiness.isBigDataTemplate(requestModel.getTemplateType())) {
            return new EntityFieldVisitor(result);
        }

        if (CollectionUtils.isNotEmpty(dynList)) {
            return getAllFieldsType(result, dynList);
        }
        return result;
    }

    /**
     * 列动态行匹配
     *
     * @param typeMap
     * @param dynList
     * @return
     */
    public static Map<String, EntityField> getAllFieldsType(Map<String, EntityField> typeMap, List<DynamicRowModel> dynList) {

        // A null map yields a new empty map, while an empty map or no dynamic rows returns the
        // input unchanged. Otherwise the input map itself is extended and returned.
        if (typeMap == null ) {
            return new HashMap<>(0);
        }
        if (dynList == null || dynList.size() == 0 || typeMap.isEmpty()) {
            return typeMap;
        }
        // New keys are gathered in a separate map and merged after the loop, because adding to
        // typeMap while iterating its entry set would throw ConcurrentModificationException.
        Map<String, EntityField> addedMetaTypeMap = new HashMap<>();
        for (Map.Entry entry : typeMap.entrySet()) {

            if (entry.getValue() == null) {
                continue;
            }
            String key = entry.getKey().toString();
            //获取当前的单元格设置是否是动态列
            DynamicRowModel dyn = DeclareCellKeyService.matchDynamicRow(dynList, key);
            // A cell matched to a dynamic row with n rows gets copies for row indexes 1 through n
            // that share the same EntityField; for example, 3 rows add three keys built by
            // newCellKeyByRowIndex with 1, 2 and 3.
            if (dyn != null && dyn.getRowList() != null && dyn.getRowList().size() > 0) {
                for (int i = 0; i < dyn.getRowList().size(); i++) {
                    String newKey = DeclareCellKeyService.newCellKeyByRowIndex(key, i + 1);
                    addedMetaTypeMap.put(newKey, (EntityField) entry.getValue());
                }
            }
        }
        if (addedMetaTypeMap != null) {//将复制的动态下标单元格添加进去。
            typeMap.putAll(addedMetaTypeMap);
        }
        return typeMap;
    }

    public static Map<String, String> changeToShow(Map<String, String> srcMap,
                                                  Map<String, FormulaVo> celltypeFormulas,
                                                  Map<String, EntityField> typeMap) {
        // Rewrites srcMap in place and returns the same map; a null typeMap leaves the values
        // unformatted.
        if (srcMap == null) {
            return null;
        }
        if(typeMap!=null) {
            for (Map.Entry<String, String> entry : srcMap.entrySet()) {
                String key = entry.getKey();
                if (StringUtil.isEmpty(key)) {
                    continue;
                }

                String value = entry.getValue();
                //属性格式化
                value = DataFormatUtils.dataFormatByFieldType(entry.getValue(), typeMap.get(key));
                // Replacing the value of a key that already exists is not a structural change to a
                // HashMap, so this put does not break the ongoing iteration.
                srcMap.put(entry.getKey(), value);
            }
        }
        return srcMap;
    }

    /**
     * 校验单元格数据
     *
     * @param argsMap
     * @param celltypeFormulas
     * @return
     */
    @Deprecated
    public static String checkData(Map<String, Object> argsMap, Map<String, FormulaVo> celltypeFormulas, Map<String, EntityField> typeMap) {
        // Checks only cell keys with exactly three "#" parts that have a type entry. Text fields
        // with a positive max length get a length check and Date fields a format check; anything
        // else returns an empty message. typeMap must be non-null for such keys.
        String msg = "";
        if (argsMap == null) {
            return msg;
        }
        String cell = (String) argsMap.get("cellKey");
        String[] array = null;
        if (null != cell) {
            array = cell.split("#");
        }
        if (null != array && array.length == 3) {
            //格式校验
            EntityField entityField = typeMap.get(cell);//这里的cell已经是带上所有信息的唯一标识
            if (entityField != null) {
                String fieldType = entityField.getFieldType();
                if ("Text".equals(fieldType)) {
                    if (entityField.getMaxLength() > 0) {
                        msg = checkLength(argsMap, entityField);
                    }
                } else if ("Date".equals(fieldType)) {
                    msg = checkDateFormat(argsMap);
                }
            }
        }
        return msg;
    }

    /**
     * Returns a localized message naming the cell and the limit when the value is longer than
     * maxLength; for example, a limit of 5 and a 6-character value fail. The value must be
     * non-null.
     */
    private static String checkLength(Map<String, Object> argsMap, EntityField entityField) {
        String value = (String) argsMap.get("value");
        //字段长度校验
        int maxLength = entityField.getMaxLength();
        int currentLength = value.length();
        if (currentLength > maxLength) {
            String msg = String.format(ResManager.loadKDString("“%1$s”不得超过%2$s字符", "MultiDataService_0", "taxc-tpo", new Object[0]), argsMap.get("key"), maxLength);
            return msg;
        }
        return "";
    }

    /**
     * An empty value passes. Values containing "-" are parsed as yyyy-MM-dd and all others with
     * the Chinese date pattern.
     */
    private static String checkDateFormat(Map<String, Object> argsMap) {
        String value = (String) argsMap.get("value");
        if(StringUtils.isEmpty(value)){
            return "";
        }
        //日期格式校验
        SimpleDateFormat barDf =  new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat chinessDf = new SimpleDateFormat(DateUtils.YYYYMMDD_CHINESE);
        try {
            if(value.contains("-")){
                barDf.parse(value);
            }else{
                chinessDf.parse(value);
            }
            return "";
        } catch (ParseException e) {
            String msg = String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:yyyy-MM-dd", "MultiDataService_1", "taxc-tpo", new Object[0]), value);
            return msg;
        }
    }


    /**
     * @param saveDataDto
     * @return
     */
    public static BaseResult saveTaxDeclareData(TaxDeclareSaveDataDto saveDataDto) {
        BaseResult result = new BaseResult();

        Long modelId = saveDataDto.getModelId();
        long orgId = saveDataDto.getOrgId();
        String skssqq = saveDataDto.getSkssqq();
        String skssqz = saveDataDto.getSkssqz();
        Long sbbId = saveDataDto.getSbbId();
        //数据内容
        Map<String, String> updateMap = saveDataDto.getUpdateMap();
        Map<String, String> currMap = saveDataDto.getCurrMap();
        Map<String, String> remarkMap = saveDataDto.getRemarkMap();
        Map<String, EntityField> typeMap = saveDataDto.getTypeMap();
        Map<String, String> updateNsrxxMap = saveDataDto.getUpdateNsrxxMap();
        Boolean isRefresh = saveDataDto.getRefresh();

        DeclareTable declareTable = MultiTableEnum.getDeclareTable(modelId);
        String mainTable = declareTable.getMainTable();
        String detailTable = declareTable.getDetalTable();

        // Only the local variable is defaulted; parseDetailTable reads typeMap again from the dto
        // itself.
        if (typeMap == null) {
            typeMap = new HashMap<>(1);
        }
        String templateType = saveDataDto.getTemplateType();


        // Builds the full set of values to write: the dto's newMaps, which is modified in place
        // when present, then updateMap, then each non-blank taxpayer value under "mainTable#key".
        Map<String, String> newMaps = saveDataDto.getNewMaps();
        if (newMaps == null) {
            newMaps = new HashMap<>(10);
        }
        if (updateMap != null) {
            newMaps.putAll(updateMap);
        }
        if (updateNsrxxMap != null) {//将纳税人信息插入到newMaps用于更新纳税人信息
            for (Map.Entry<String, String> entry : updateNsrxxMap.entrySet()) {
                if (StringUtil.isNotBlank(entry.getValue())) {
                    newMaps.put(mainTable + "#" + entry.getKey(), entry.getValue());
                }
            }
        }

        // With nothing to write, the current data is returned as OK, without taking a lock or
        // touching the database.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(newMaps)) {
            result.setData(currMap);
            result.setCode(BaseResult.OK);
            return result;
        }
        // resultMap keeps every merged value before the parse steps consume newMaps;
        // parseDetailTable removes deleted cells from it, and it becomes the returned data.
        Map<String, String> resultMap = new HashMap<>(newMaps.size());

        if (newMaps != null) {
            resultMap.putAll(newMaps);
        }

        // The declaration id is put into the extend params so that the main-row lookup below can
        // use it.
        if(saveDataDto.getExtendParams()!=null){
            saveDataDto.getExtendParams().put("sbbid",sbbId);
        }


        // Only an "add" event takes a distributed lock on uniKey, which must be non-empty or a
        // KDBizException is thrown. tryLock does not wait, so a lock held elsewhere returns FAIL
        // at once. The finally block releases the lock only when it was acquired here.
        long getLock = 1; //只有进行新增时，才需要获取锁
        DLock lock = null;
        if ("add".equals(saveDataDto.getCustomEvent())) {
            if (StringUtil.isEmpty(saveDataDto.getUniKey()))
                throw new KDBizException("uniKey is null!");
            lock = DLock.create(saveDataDto.getUniKey());
            getLock = lock.tryLock() ? 1 : 0;
            if (getLock == 0) {
                result.setCode(BaseResult.FAIL);
                result.setMessage(ResManager.loadKDString("没有拿到锁！", "MultiDataService_2", "taxc-tpo", new Object[0]));
                return result;
            }
        }
        DynamicObject mainObj = null;
        try {
            mainObj = YbnsrService.queryMultiDeclareMain(mainTable, orgId, templateType, skssqq, skssqz, saveDataDto.getExtendParams());
            // An "add" that finds an existing main row fails, and the lock is still released in
            // finally.
            if(mainObj!=null && "add".equals(saveDataDto.getCustomEvent())){
                result.setCode(BaseResult.FAIL);
                result.setMessage(ResManager.loadKDString("新增操作时当前主表数据不为空。", "MultiDataService_3", "taxc-tpo", new Object[0]));
                return result;
            }
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainTable);
            boolean createNew = false;
            // A new main row gets the declaration id and the template type. For the TSCOO1 main
            // table it also gets the tax office from the organisation's tax main record, or 0 when
            // there is none, plus fixed version and archive values.
            if (mainObj == null) {
                mainObj = new DynamicObject(mainEntityType);
                mainObj.set("id", saveDataDto.getSbbId());//初始化主键
                mainObj.set("templatetype", saveDataDto.getRequestModel().getTemplateType());//模板类型
                DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(saveDataDto.getOrgId()).getData();
                if (MultiTableEnum.TSCOO1.getDeclareMainTable().equals(mainTable)) {
                    mainObj.set("taxauthority", taxMain != null ? taxMain.get("taxoffice.id") : 0L);
                    mainObj.set("versiontype", "zcsb");
                    mainObj.set("archivestatus", "unfiled");
                }
                createNew = true;
            }

            //申报主表
            parseMainTable(mainObj, newMaps, saveDataDto,createNew);
            DeclareDataVersionEnum bigDataTemplateDataVersion = DeclareDataVersionEnum.LARGETEXTFIELD;
            if (TemplateTypeBusiness.isBigDataTemplate(templateType)) {
                mainObj.set("declaredataversion", bigDataTemplateDataVersion.getValue());
            }
            //申报明细表
            List<String> deleteList = new ArrayList<>(1);
            List<DynamicObject> detailList = new ArrayList<>(newMaps.size());
            // Big-data templates skip per-cell detail parsing; their details are written by
            // saveDetailData inside the transaction.
            if(!TemplateTypeBusiness.isBigDataTemplate(templateType)) {
                parseDetailTable(resultMap, newMaps, detailList, deleteList, saveDataDto);//明细表跟结果数据匹配，不写入不用解析的数据
            }
            //保存
            try (
                    TXHandle h = TX.requiresNew()) {
                try {
                    beforeSave(mainObj);//保存前
                    DynamicObject[] dataEntities = new DynamicObject[]{mainObj};
                    SaveServiceHelper.save(dataEntities);
                    if(TemplateTypeBusiness.isBigDataTemplate(templateType)){
                        MultiDeclareDetailBusiness.saveDetailData(saveDataDto, newMaps, resultMap,declareTable,bigDataTemplateDataVersion);
                    }else{
                        if (deleteList.size() > 0) {
                            // Stale cells are deleted in batches of at most 900 keys so each IN
                            // filter stays bounded; for example, 2000 keys give batches of 900,
                            // 900 and 200.
                            List<List<String>> deleteListNew = Lists.partition(deleteList, 900);//切割为900个一段。
                            QFilter sbbidFlter = new QFilter("entryid", "=", sbbId);
                            deleteListNew.forEach(batch -> {
                                QFilter numberFilter = new QFilter("cellnumber", "in", batch);
                                DeleteServiceHelper.delete(detailTable, new QFilter[]{sbbidFlter, numberFilter});
                            });

                            // parseDetailTable adds every remaining new key to deleteList, so the
                            // old rows for those keys are deleted before the fresh rows are
                            // inserted here.
                            if (detailList.size() > 0) {
                                SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
                            }
                        }
                    }

                    //插入历史表数据。
                    try {
                        // A history-write failure is only logged and does not roll back the saved
                        // declaration.
                        HistoryRecordDataBusiness.updateHisData(saveDataDto.getRequestModel(), saveDataDto.getResponseModel(), saveDataDto.getShowData(), sbbId, updateMap, currMap, typeMap, remarkMap, isRefresh);
                    } catch (Exception e) {
                        logger.error("====kd.taxc.tpo.business.multidideclare.MultiDataService.saveTaxDeclareData==error:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                        logger.error("edit history data update fail!");
                    }
                    //发送保存消息
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(mainObj.getPkValue(), mainTable);
                    if (MultiTableEnum.TSD001.getDeclareMainTable().equals(mainTable)) {
                        //计提消息
                        AccrualMQSender.sendMQ(object);
                    }
                    MultiDeclareMQSender.sendMQ(new DynamicObject[]{object}, "save");
                    DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(
                            new DynamicObject[]{object},
                            DeclareOperationEnum.SAVE
                    );
                } catch (final Exception e) {
                    h.markRollback();
                    logger.error("taxc-DeferPayRptPlugin pay fail:", e.getMessage());
                    result.setCode(BaseResult.FAIL);
                    result.setMessage(ResManager.loadKDString("数据库保存异常，已回滚！", "MultiDataService_4", "taxc-tpo", new Object[0]));
                    return result;
                }

            }
        }catch (Exception e){
            // Failures outside the transaction, such as the main-row query or parsing, return a
            // generic FAIL; the lock is still released in finally.
            logger.error(e);
            result.setCode(BaseResult.FAIL);
            result.setMessage(ResManager.loadKDString("保存异常！", "MultiDataService_5", "taxc-tpo", new Object[0]));
            return result;
        }finally {
            if (null != lock && getLock == 1) lock.unlock();
        }
        result.setData(resultMap);
        result.setCode(BaseResult.OK);
        mainObj = null;
        return result;
    }

    /**
     * Consumes the main-table entries from newMaps and writes them onto mainObj with type
     * conversion. Every key without "#", and every "mainTable#" key, is removed whether it is
     * written or not.
     */
    private static void parseMainTable(DynamicObject mainObj, Map<String, String> newMaps,
                                       TaxDeclareSaveDataDto saveDataDto,boolean createNew) {
        Long modelId = saveDataDto.getModelId();
        DeclareTable declareTable = MultiTableEnum.getDeclareTable(modelId);
        String mainTable = declareTable.getMainTable();
        Map<String, EntityField> typeMap = saveDataDto.getTypeMap();

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainTable);

        DataEntityPropertyCollection propertyCollection = mainEntityType.getProperties();
        List<String> keys = new ArrayList<>(newMaps.keySet());//遍历时会删除newMaps的key，先复制一份
        for (String key : keys) {
            if (!key.contains("#")) {
                newMaps.remove(key);
                continue;
            }

            if (key.startsWith(mainTable + "#")) {//根据表名解析
                // The property is the last "#" part, so "T#skssqq" writes skssqq. Fields in
                // saveExcludeFields are never written, and those in editSaveExcludeFields are
                // written only when the main row is new.
                String[] keySplit = key.split("#");
                String property = keySplit[keySplit.length - 1];

                //判断是否需要更新值
                boolean enableSetValue = !saveExcludeFields.contains(property) && (createNew || !editSaveExcludeFields.contains(property));
                if (enableSetValue) {
                    String propertType = "";
                    // Keys whose property is unknown to the entity metadata, or has no property
                    // type, are dropped without being written.
                    if(propertyCollection==null){
                        newMaps.remove(key);
                        continue;
                    }
                    if(propertyCollection.get(property)==null){
                        newMaps.remove(key);
                        continue;
                    }
                    if(propertyCollection.get(property).getPropertyType()==null){
                        newMaps.remove(key);
                        continue;
                    }
                    try {
                        propertType = propertyCollection.get(property).getPropertyType().getName();
                    } catch (Exception e) {
                        logger.error("元数据不存在此属性!" + e);
                    }
                    Object value = newMaps.remove(key);//将key对应值和数据全部清理。
                    if (propertType != null && value != null) {
                        if (propertType.equals("java.util.Date")) {
                            //日期类型根据编辑格式转换
                            try {
                                // The date pattern is chosen in order: the cell's formatStr from
                                // typeMap, then yyyy-MM-dd when the second key part is skssqq or
                                // skssqz, then yyyy-MM-dd for values of 10 characters or fewer,
                                // otherwise yyyy-MM-dd HH:mm:ss. If conversion fails, the original
                                // string is kept.
                                String dateValue = value.toString();
                                String dateFormat = "yyyy-MM-dd HH:mm:ss";
                                if (typeMap != null && typeMap.get(key) != null && StringUtil.isNotEmpty(typeMap.get(key).getFormatStr())) {
                                    dateFormat = typeMap.get(key).getFormatStr();
                                } else if (SHORT_TIME.contains(keySplit[1])) {
                                    dateFormat = "yyyy-MM-dd";
                                } else if (dateValue==null || dateValue.trim().length() <= 10) {
                                    dateFormat = "yyyy-MM-dd";
                                }
                                value =DateUtils.stringToDate(dateValue, dateFormat);
                            } catch (Exception e) {
                                logger.error("{}: 格式转换失败！ {}", value, e);
                            }
                        }
                        // Long and reference properties are converted to a Long id; a value that
                        // does not parse is logged and written as the original string.
                        if (propertType.equals("long") || propertType.equals("kd.bos.dataentity.entity.DynamicObject")) {
                            try {
                                value = Long.valueOf(value.toString());
                            } catch (Exception e) {
                                logger.error("{}: 格式转换失败！ {}", value, e);
                            }
                        }
                        mainObj.set(property, value);
                    }
                } else {
                    newMaps.remove(key);
                }


            }
        }
    }

    /**
     * Compares the incoming cells with the stored detail rows. Cells with an unchanged value are
     * dropped from newMaps, and stored cells missing from newMaps are scheduled for delete and
     * removed from resultMap. Every remaining new key is also scheduled for delete, so it is
     * replaced rather than duplicated.
     */
    private static void parseDetailTable(Map<String, String> resultMap, Map<String, String> newMaps,
                                         List<DynamicObject> detailList, List<String> deleteList, TaxDeclareSaveDataDto saveDataDto) {
        Long sbbId = saveDataDto.getSbbId();
        Long modelId = saveDataDto.getModelId();
        DeclareTable declareTable = MultiTableEnum.getDeclareTable(saveDataDto.getModelId());
        String detailTable = declareTable.getDetalTable();
        Map<String, EntityField> typeMap = saveDataDto.getTypeMap();

        QFilter sbbidFlter = new QFilter("entryid", "=", sbbId);
        Map<String, Long> rowMember = getRowColMember(modelId, "tpo_row_member");
        Map<String, Long> colMember = getRowColMember(modelId, "tpo_col_member");
        DynamicObjectCollection coll = QueryServiceHelper.query(detailTable, "cellnumber, value", new QFilter[]{sbbidFlter});
        if (coll != null) {
            // Example: stored a=1, b=2, c=3 and incoming a=1, b=5, d=7. a is dropped, c is
            // deleted, then b and d are added to deleteList and built as new rows.
            for (DynamicObject obj : coll) {
                String number = obj.getString("cellnumber");
                String value = obj.getString("value");
                if (newMaps.get(number) != null && newMaps.get(number).equals(value)) {//对于传入值和查出值一样的单元格，不重新存储
                    newMaps.remove(number);
                } else if (!newMaps.containsKey(number)) {//已不存在的单元格删除
                    deleteList.add(number);
                    resultMap.remove(number);
                }
            }
            deleteList.addAll(newMaps.keySet());//防止重复存在的数据。
        }
        coll = null;


        MainEntityType entityType = EntityMetadataCache.getDataEntityType(detailTable);
        boolean hasDynimacRow = false;
        List<DynamicRowModel> dynList = saveDataDto.getDynList();
        // hasDynimacRow is true when any dynamic model is a dynamic column; it decides how
        // dynrowno is derived below.
        if (EmptyCheckUtils.isNotEmpty(dynList)) {
            DynamicRowModel rowModel = dynList.stream().filter(v -> v.isDynamicCol()).findFirst().orElse(null);
            if (rowModel != null) {
                hasDynimacRow = true;
            }
        }

        for (Map.Entry entry : newMaps.entrySet()) {
            String key = entry.getKey().toString();

            DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(key);
            String row = cellKeyVo.getRowMember();
            String col = cellKeyVo.getColMember();
            int index = cellKeyVo.getIndex();

            DynamicObject obj = new DynamicObject(entityType);
            // Each detail row gets a random id. Row and column ids are set only when the member
            // number is found in the model, so keys whose members are not found are stored without
            // those links.
            obj.set("id", UUID.randomUUID());//初始化主键
            obj.set("entryid", sbbId);
            if (rowMember.get(row) != null) {
                obj.set("row", rowMember.get(row));
            }
            if (colMember.get(col) != null) {//#的列，不作为列存储
                obj.set("column", colMember.get(col));
            }
            obj.set("cellnumber", key);

            String fieldType = "";
            // valuetype is the cell's field type, or an empty string when typeMap has no entry for
            // the exact key.
            EntityField field = typeMap.get(key);//这里的key没有支持动态复制列
            if (field != null && !StringUtils.isEmpty(field.getFieldType())) {
                fieldType = field.getFieldType();
            }
            obj.set("valuetype", fieldType);

            obj.set("value", entry.getValue());
            //如果是动态列，则需要将dynrowno解析。
            if (index != 0) {
                if (hasDynimacRow) {//有动态行的模板
                    DynamicRowModel rowModel = DynamicRowService.matchDyn(dynList, key);
                    if (rowModel!=null && rowModel.isDynamicCol()) {
                        obj.set("dynrowno", col + "#1");
                    } else {
                        obj.set("dynrowno", row + "#1");
                    }

                } else {
                    obj.set("dynrowno", row + "#1");
                }
                obj.set("index", index);
            }
            detailList.add(obj);
        }

        rowMember = null;
        colMember = null;
    }

    /**
     * 保存前置事件处理。
     *
     * @param mainObj
     */
    private static void beforeSave(DynamicObject mainObj) {

        // Only for the TSCOO1 main table: a non-zero version type reference is loaded and its code
        // is copied into versiontype. This replaces the value set when the row was created.
        if (MultiTableEnum.TSCOO1.getDeclareMainTable().equals(mainObj.getDynamicObjectType().getName())) {

            Long declareversiontype = getDeclareVersionType(mainObj);
            if (declareversiontype != null && declareversiontype != 0L) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(declareversiontype, EntityMetadataCache.getDataEntityType("tpo_declare_versiontype"));
                mainObj.set("versiontype", dynamicObject.getString("code"));
            }
        }
    }

    /**
     * The field may hold either a raw id or a loaded reference object; any other content gives
     * null, which beforeSave skips.
     */
    private static Long getDeclareVersionType(DynamicObject mainObj) {
        Object declareversiontype = mainObj.get("declareversiontype");
        if (declareversiontype != null) {
            if (declareversiontype instanceof Long) {
                return (Long) declareversiontype;

            } else if (declareversiontype instanceof DynamicObject) {
                return ((DynamicObject) declareversiontype).getLong("id");
            }
        }

        return null;
    }

    /**
     * 风险试算
     *
     * @param data
     * @return
     */
    public static List<Map<String, String>> calCheckFormulas(DeclareRequestModel requestModel, Map<String, String> data,
                                                             Map<String, List<FormulaVo>> formula, Map<String, EntityField> typeMap, List<DynamicRowModel> dynList) {
        long time = System.currentTimeMillis();
        // Delegates to CheckFormulaContext with the request's business map as parameters and only
        // logs the elapsed time.
        List<Map<String, String>> list = new CheckFormulaContext().calCheckFormulas(data,requestModel.getBusinessMap(), formula,typeMap,dynList);
        logger.info("风险计算时间:" + (System.currentTimeMillis() - time));
        return list;
    }

    public static Map<String, String> calStyleFormulas(DeclareRequestModel requestModel, Map<String, String> data,
                                                       Map param, Map<String, EntityField> typeMap, List<DynamicRowModel> dynRowList,List<FormulaVo> formulaVos) {
        long time = System.currentTimeMillis();
        // A null or empty formula list returns Collections.emptyMap(), which is immutable, so
        // callers must not add to the result.
        if(formulaVos==null||EmptyCheckUtils.isEmpty(formulaVos)) return Collections.emptyMap();
        Map<String, String> formulaNameMap = new StyleFormulaContext().cal(data,param,typeMap,dynRowList,formulaVos);
        DeclareReportStyleCalculateService handler = DeclareReportStyleCalculateFactory.createHandler(requestModel.getTemplateType());
        if(handler!=null){
            SytleCalculateVo sytleCalculateVo = new SytleCalculateVo(requestModel,formulaNameMap,data,param,typeMap,dynRowList);
            // Values from the template's style handler are merged over the formula results,
            // replacing names with the same key.
            Map<String, String> newFormulaNameMap = handler.calculate(sytleCalculateVo);
            if(newFormulaNameMap!=null&& EmptyCheckUtils.isNotEmpty(newFormulaNameMap)) formulaNameMap.putAll(newFormulaNameMap);
        }
        logger.info("样式公式计算时间:" + (System.currentTimeMillis() - time));
        return formulaNameMap;
    }

    /**
     * 保存申报历史数据
     *
     * @param sbbid         申报表id，修改申报历史表，注意大字段与字符类型同值
     * @param requestParams 其他数据参数，如causedesc修订原因等
     * @return
     */
    public static BaseResult saveHisTaxDeclareData(Long sbbid, Map<String, Object> requestParams) {

        // requestParams must supply causedesc and modelId. The declaration is loaded by id, and
        // its template, organisation, period and version type are copied into a fresh request
        // model.
        String causedesc = (String) requestParams.get("causedesc");
        Long modelId = ObjectUtils.toLong(requestParams.get("modelId"));

        DynamicObject declares = MultiDeclareBizBusiness.queryMultiDeclareById(sbbid);
        String type = declares.getString("templatetype.id");

        //构建请求数据请求模型
        long orgid = ((DynamicObject) declares.get("org")).getLong("id");
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setTemplateId(declares.getLong("templateid.id"));
        requestModel.setOrgId(orgid);
        requestModel.setModelId(modelId);
        requestModel.setTemplateType(type);
        requestModel.setSkssqq(DateUtils.format(declares.getDate("skssqq")));
        requestModel.setSkssqz(DateUtils.format(declares.getDate("skssqz")));
        requestModel.setId(declares.getLong("id"));//申报id
        Map extendParams = new HashMap<>(10);
        extendParams.put("versiontype", declares.get("versiontype"));
        extendParams.put("causedesc", causedesc);//修改原因
        requestModel.setExtendParams(extendParams);
        //解析自定义其他数据
        DeclareReportOpenService declareReportOpenService = DeclareReportOpenFactory.createHandler(type);
        // extendParams is the same map already set on the request, so parameters added by the open
        // handler are visible to queryData below.
        if(declareReportOpenService!=null) {
            Map<String, Object> exParams = declareReportOpenService.getExtendParams(type,declares,false);
            if (!(exParams==null||exParams.isEmpty())) {
                extendParams.putAll(exParams);
            }
        }
        //查询旧申报行数据
        DeclareResponseModel responseModel = MultiDataService.queryData(requestModel);
        Map<String, String> olddata = responseModel.getData();
        String declaredata = JsonUtil.toJson(olddata);

        //组装历史申报纳税表，保存
        DynamicObject hisData = new DynamicObject(EntityMetadataCache.getDataEntityType("tpo_history_sbb"));

        DataEntityPropertyCollection headProps = hisData.getDynamicObjectType().getProperties();

        // Every history property that also exists on the declaration is copied; large-text
        // properties are also copied into their "_tag" companion.
        headProps.forEach(property -> {

            if (declares.containsProperty(property.getName())) {
                hisData.set(property.getName(), declares.get(property.getName()));
                if (property instanceof LargeTextProp) {//大字段判断，需要同时set两个dataentityproperty
                    hisData.set(property.getName() + "_tag", declares.get(property.getName()));
                }
            }
        });

        //set基础 字段
        DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
        // The history row gets a new id from the t_tpo_history_sbb sequence and the current user
        // as creator and modifier; these base fields overwrite any values copied above.
        hisData.set("id", DB.genLongId("t_tpo_history_sbb"));
        hisData.set("creator", currentUserDO);
        hisData.set("createtime", new Date(System.currentTimeMillis()));
        hisData.set("modifier", currentUserDO);
        hisData.set("modifytime", new Date(System.currentTimeMillis()));


        hisData.set("declaredata_tag", declaredata);
        hisData.set("declareid", declares.getLong("id"));
        hisData.set("versiontype", declares.get("versiontype"));
        hisData.set("causedesc", causedesc);

        BaseResult result = new BaseResult();

        // The history row and the handler's business data are saved in one new transaction; any
        // exception rolls both back and returns FAIL with no message.
        try (
                TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{hisData});

                DeclareReportSaveHisService declareReportSaveHisService = DeclareReportSaveHisFactory.createHandler(type);
                if (declareReportSaveHisService != null) {
                    declareReportSaveHisService.saveBusinessData(declares, hisData, requestParams);
                }
                result.setCode(BaseResult.OK);
                result.setData(hisData.getLong("id"));
            } catch (final Exception e) {
                h.markRollback();
                logger.error("saveHisTaxDeclareData fail:", e.getMessage());
                result.setCode(BaseResult.FAIL);
                return result;
            }
        }

        return result;
    }

    public static DeclareResponseModel queryHistoryData(DeclareRequestModel requestModel, Map<String, Object> customParams) {
        // Which store is read depends on the request's dataSource, not on this method's name.
        return queryDeclareData(requestModel, customParams);
    }

    /**
     * 返回包含所有行列的key-value结构的数据
     *
     * @param modeId 模型id
     * @param entry  entry为tpo_row_member 或 tpo_col_member
     * @return
     */
    public static Map<String, Long> getRowColMember(Long modeId, String entry) {
        // Returns null for a null model or an entry other than the two member entities; otherwise
        // maps each non-empty member number to its id, and a later duplicate number replaces an
        // earlier one.
        if (modeId == null) {
            return null;
        }
        if (!entry.equals("tpo_row_member") && !entry.equals("tpo_col_member")) {
            return null;
        }
        QFilter qFilter = new QFilter("model", "=", modeId);
        DynamicObject[] cols = BusinessDataServiceHelper.load(entry, "number, id", qFilter.toArray());
        Map<String, Long> result = new HashMap<>();
        for (DynamicObject b : cols) {
            if (StringUtils.isEmpty(b.getString("number"))) {
                continue;
            }
            result.put(b.getString("number"), b.getLong("id"));
        }
        return result;
    }

    public static DeclareResponseModel queryTaxBureauData(DeclareRequestModel requestModel, Map<String, Object> customParams) {
        // Same delegation as queryHistoryData; the request's dataSource picks the history or tax
        // bureau record.
        return queryDeclareData(requestModel, customParams);

    }

    /**
     * 查询申报中间表其他数据和申报表数据
     *
     * @param requestModel 初始化请求模型
     * @param customParams 其他数据参数
     * @return
     */
    public static DeclareResponseModel queryDeclareData(DeclareRequestModel requestModel, Map<String, Object> customParams) {
        // customParams must be non-null. The "sbbid" key, when present, takes precedence over the
        // request id.
        DeclareResponseModel responseModel = new DeclareResponseModel();
        Long sbbid = null;
        if (customParams.containsKey("sbbid")) {
            sbbid = ObjectUtils.toLong(customParams.get("sbbid"));
        } else {
            sbbid = requestModel.getId();
        }

        DynamicObject sbb = null;
        if (DeclareDataSourceEnum.HISTORY.getDataSource().equals(requestModel.getDataSource())) {
            sbb = MultiDeclareBizBusiness.queryMultiHisDecalreById(sbbid);
        } else if (DeclareDataSourceEnum.TAXBUREAU.getDataSource().equals(requestModel.getDataSource())) {
            sbb = MultiDeclareBizBusiness.queryTaxBureauById(sbbid);
        }

        // A dataSource other than history or tax bureau, or a missing record, returns an empty
        // response.
        if (sbb == null) {
            return responseModel;
        }


        Map<String, Object> originalData = new HashMap<>(100);
        if (StringUtil.isNotEmpty(sbb.getString("declaredata_tag"))) {//原始业务数据
            originalData = JsonUtil.fromJson(sbb.getString("declaredata_tag"), Map.class);
        }
        // JSON values are turned into strings, and null values stay null.
        HashMap<String, String> data = new HashMap<>(originalData.size());
        originalData.forEach((k, v) -> {
            data.put(k, v != null ? v.toString() : null);
        });


        // The request model is initialised before the dynamic rows are rebuilt from the snapshot
        // data; the response sets only id, data and dynamic rows.
        MultiDeclareReportCalculateService.initRequestModel(requestModel);


        //查询明细表的其他信息
        responseModel.setId(sbbid);
        responseModel.setData(data);
        responseModel.setDynRowList((List<DynamicRowModel>) DeclareServiceV3Enum.getMethod(DeclareServiceV3Enum.GET_DYNROWLISTDATA, requestModel, data));
        return responseModel;
    }

    /**
     * 单元格根模板生成字段类型
     * @param modelId
     * @param keyMap 单元格key 主表名#科目编码#行号
     * @return
     */
    public static Map<String, EntityField> getFieldsTypeByKeyMap(Long modelId, Map<String, String> keyMap) {
        // Resolves field types for arbitrary cell keys in four steps. Main-table cells take entity
        // field metadata; other cells look for a custom format rule for the exact key, then one
        // for "row#col", then the column member's configured type.
        DeclareTable declareTable = MultiTableEnum.getDeclareTable(modelId);

        List<String> colNumbers = new ArrayList<>(16);
        List<String> mainTableFields = new ArrayList<>(16);
        for (Map.Entry<String, String> entry : keyMap.entrySet()){
            DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(entry.getKey());
            // Keys that cannot be split into members are skipped here and again in step 4, so they
            // get no type.
            if(cellKeyVo==null){
                continue;
            }
            // A cell belongs to the main table when its row member equals the main table name,
            // ignoring case; its column member is then the field name.
            if(declareTable.getMainTable().equalsIgnoreCase(cellKeyVo.getRowMember())){
                mainTableFields.add(cellKeyVo.getColMember());
            } else{
                if(StringUtil.isNotBlank(cellKeyVo.getColMember())) {
                    colNumbers.add(cellKeyVo.getColMember());
                }
            }
        }
        //1、先从主表实体字段中取fieldType
        Map<String, EntityField> entityFieldTypeMap = new HashMap<>(16);
        Map<String, EntityField> entityFieldMap = TemplateUtils.getMultiEntityFieldMap(declareTable.getMainTable(), "#", null);
        if(EmptyCheckUtils.isNotEmpty(entityFieldMap)){
            for(Map.Entry<String, EntityField> entry : entityFieldMap.entrySet()){
                DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(entry.getKey());
                if(mainTableFields.contains(cellKeyVo.getColMember())){
                    entityFieldTypeMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        //2、通过科目字段从模板设置中取fieldType
        Map<String, EntityField> colFieldTypeMap = new HashMap<>(16);
        Map<String, EntityField> colEntityFields = MultiReportItemBusiness.getEntityFieldsByNumbers(modelId,colNumbers);
        if(EmptyCheckUtils.isNotEmpty(colEntityFields)){
            colFieldTypeMap.putAll(colEntityFields);
        }
        //3、尝试从自定义数据格式规则获取字段类型数据
        Map<String, EntityField> customFieldTypeMap = new HashMap<>(16);
        // Custom rules are loaded for all models and filtered here to the column numbers seen in
        // keyMap.
        Map<String, String> dataFormatRules = MultiReportItemDao.getAllCustomDataFormatRule();
        if(EmptyCheckUtils.isNotEmpty(dataFormatRules)){
            for (Map.Entry<String, String> entry : dataFormatRules.entrySet()) {
                String key = entry.getKey();
                String formula = entry.getValue();
                DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(entry.getKey());
                if(colNumbers.contains(cellKeyVo.getColMember())) {
                    try {
                        EntityField entityField = JsonUtil.fromJson(formula, EntityField.class);
                        customFieldTypeMap.put(key, entityField);
                    } catch (Exception e) {
                        logger.error(e);
                        logger.error("{}:{}公式配置错误!", key, formula);
                    }
                }
            }
        }
        //4、根据key取 1-3对应的多级fieldType
        Map<String, EntityField> typeMap = new HashMap<>(16);
        for (Map.Entry<String, String> entry : keyMap.entrySet()){
            DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(entry.getKey());
            if(cellKeyVo==null){
                continue;
            }
            if(declareTable.getMainTable().equalsIgnoreCase(cellKeyVo.getRowMember())){
                EntityField entityField = entityFieldTypeMap.get(cellKeyVo.getRowMember()+"#"+cellKeyVo.getColMember());
                if(entityField!=null){
                    typeMap.put(entry.getKey(), entityField);
                }
            } else{
                if(StringUtil.isNotBlank(cellKeyVo.getColMember())) {
                    // For key K with row member R and column member C, the order is the custom
                    // rule for K, then the custom rule for "R#C", then the type of column C. Cells
                    // with no match are left out of the result.
                    EntityField entityField = customFieldTypeMap.getOrDefault(entry.getKey(),
                            customFieldTypeMap.getOrDefault(cellKeyVo.getRowMember()+"#"+cellKeyVo.getColMember(),
                                    colFieldTypeMap.get(cellKeyVo.getColMember())));

                    if(entityField!=null){
                        typeMap.put(entry.getKey(), entityField);
                    }
                }
            }
        }
        return typeMap;
    }
}
