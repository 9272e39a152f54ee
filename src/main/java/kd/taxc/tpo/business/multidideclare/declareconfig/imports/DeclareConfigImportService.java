/*
 * Runs a declaration configuration import from a spreadsheet. It reads all rows from a file URL,
 * groups them by sheet code, lets the member service preprocess every group at once, and then
 * handles each sheet in turn. Within a sheet the steps must run in order. The template's model ID
 * scopes the row and column members, the two member maps feed report item creation, and template
 * entries, fetch rules and style rules are all attached through the resulting report item map. The
 * four collaborating services are fields created with each instance of this service.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.imports;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.multidideclare.service.MultiTemplateFormulaDto;
import kd.taxc.tpo.business.multidideclare.declareconfig.excel.DeclareConfigExcelReader;
import kd.taxc.tpo.business.multidideclare.declareconfig.member.DeclareConfigMemberService;
import kd.taxc.tpo.business.multidideclare.declareconfig.member.DeclareConfigRuleService;
import kd.taxc.tpo.business.multidideclare.declareconfig.member.DeclareConfigSheetService;

/**
 * 申报配置导入服务
 *
 * 负责协调整个Excel导入流程，包括数据读取、成员处理、模板创建和规则生成等步骤。
 * 作为导入功能的主入口，统筹各个组件的协作。
 */
public class DeclareConfigImportService {

    private static final Log logger = LogFactory.getLog(DeclareConfigImportService.class);

    private final DeclareConfigExcelReader excelReader = new DeclareConfigExcelReader();

    private final DeclareConfigMemberService memberService = new DeclareConfigMemberService();

    private final DeclareConfigSheetService contentService = new DeclareConfigSheetService();

    private final DeclareConfigRuleService ruleService = new DeclareConfigRuleService();

    /**
     * 批量导入申报配置Excel数据
     *
     * 完整的导入流程：
     * 1. 读取Excel文件并转换为DTO列表
     * 2. 按页签分组
     * 3. 预处理所有页签
     * 4. 逐页签处理：加载/创建模板、处理行列成员、创建报表项、生成内容
     * 5. 逐页签创建取数和样式规则
     *
     * @param excelFileURL Excel文件的URL地址
     * @param options      导入选项配置
     */
    public void importBatchData(String excelFileURL, DeclareConfigImportOptions options) {
        // 1. 读取Excel数据
        List<DeclareConfigImportRowDto> importDataList = excelReader.readExcelData(excelFileURL);

        // An empty read stops the import with a business exception before any grouping,
        // preprocessing or template work starts.
        if (ObjectUtils.isEmpty(importDataList)) {
            throw new KDBizException(ResManager.loadKDString("Excel数据为空",
                    "DeclareConfigImportService_0", "taxc-tpo"));
        }

        // 2. 按页签分组
        Map<String, List<DeclareConfigImportRowDto>> sheetGroupMap = importDataList.stream()
                .collect(Collectors.groupingBy(DeclareConfigImportRowDto::getSheetNumber));

        // 3. 预处理所有页签
        memberService.preprocessAllSheets(sheetGroupMap, options);

        // 4. 逐页签处理数据（模板、报表项）
        for (Map.Entry<String, List<DeclareConfigImportRowDto>> entry : sheetGroupMap.entrySet()) {
            // Keys come from groupingBy on getSheetNumber, so a row with a null sheet code makes
            // the grouping throw, and sheets are visited in no guaranteed order. An exception from
            // one sheet ends the loop, so later sheets are not processed.
            String sheetNumber = entry.getKey();
            List<DeclareConfigImportRowDto> sheetDataList = entry.getValue();

            logger.info("开始处理页签: {}, 数据条数: {}", sheetNumber, sheetDataList.size());

            // 处理单个页签
            processSingleSheet(sheetNumber, sheetDataList, options, sheetGroupMap);
        }
    }

    /**
     * 处理单个页签的导入
     *
     * 按顺序执行：
     * 1. 加载或创建模板
     * 2. 处理行成员和列成员
     * 3. 创建报表项
     * 4. 生成模板分录和更新内容标记
     * 5. 创建取数和样式规则
     *
     * @param sheetNumber 页签编码
     * @param sheetDataList 该页签的数据列表
     * @param options 导入选项
     * @param allSheetDataMap 所有页签的数据
     */
    private void processSingleSheet(String sheetNumber,
                                    List<DeclareConfigImportRowDto> sheetDataList,
                                    DeclareConfigImportOptions options,
                                    Map<String, List<DeclareConfigImportRowDto>> allSheetDataMap) {
        // 1. 加载或创建模板
        DynamicObject templateObj = contentService.loadOrCreateTemplate(sheetNumber);
        // The model ID read from the loaded or newly created template is passed to every member,
        // report item and rule call below, so all objects for this sheet are created under that
        // model.
        Long modelId = templateObj.getLong("model.id");

        // 2. 处理行成员
        Map<String, DynamicObject> rowMemberMap =
                memberService.processRowMembers(sheetDataList, modelId, options.getRowParentId());

        // 3. 处理列成员
        Map<String, DynamicObject> colMemberMap =
                memberService.processColMembers(sheetDataList, modelId, options.getColParentId());

        // 4. 创建报表项
        Map<String, DynamicObject> reportItemMap =
                memberService.createReportItems(sheetDataList, rowMemberMap, colMemberMap, modelId);

        // 5. 生成模板分录和更新内容标记
        contentService.generateTemplateEntry(templateObj, reportItemMap, sheetDataList);
        // This runs after the entries are generated, and both steps need the report item map to
        // exist first.
        contentService.updateTemplateContentTag(templateObj, sheetDataList);

        // 6. 创建取数规则（传入所有页签数据）
        Map<String, MultiTemplateFormulaDto> formulaDtoMap =
                ruleService.createFetchRules(sheetDataList, reportItemMap, allSheetDataMap, modelId);
        // Fetch rules receive the whole sheet map, not only this sheet's rows, and the formulas
        // they return are then bound to this template's report items.
        ruleService.createTemplateRuleFetch(templateObj, reportItemMap, formulaDtoMap);

        // 7. 创建样式规则
        Map<String, DynamicObject> styleRuleMap =
                ruleService.createStyleRules(sheetDataList, reportItemMap, modelId);
        // Style rules come last and, like fetch rules, depend on the report item map built in step
        // 4.
        ruleService.createTemplateRuleStyle(templateObj, reportItemMap, styleRuleMap);
    }
}
