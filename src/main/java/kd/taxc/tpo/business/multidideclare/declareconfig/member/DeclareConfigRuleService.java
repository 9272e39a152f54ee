/*
 * Turns imported declaration-template rows into fetch formulas and style formulas, and links them
 * to a template's report items. Each cell is keyed "rowNumber#colNumber" so the report item map
 * and both rule maps line up. createFetchRules only builds formula DTOs: it reuses an existing
 * tpo_rule_fetch by number or rewrites Excel references in the content into {Q[row#col]} tokens.
 * createTemplateRuleFetch then saves any new rules through createOrUpdateRuleFetch and writes the
 * links. On the style side, createStyleRules saves tpo_rule_style records as it goes, sharing one
 * record per style type and content through a per-call cache, and createTemplateRuleStyle writes
 * the links. Each create method must run before its matching link method, because the link method
 * only consumes the map the create method returns.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.member;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.service.MultiTemplateFormulaDto;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigConstants;
import kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigMappings;
import kd.taxc.tpo.business.multidideclare.declareconfig.imports.DeclareConfigImportRowDto;

/**
 * Holds no state besides the logger, so calls do not share data; each lookup cache is built and
 * dropped inside a single call.
 */
public class DeclareConfigRuleService implements DeclareConfigConstants{
    
    private static final Log logger = LogFactory.getLog(DeclareConfigRuleService.class);
    
    /**
     * 创建取数公式规则
     *
     * @param sheetDataList Sheet 页数据列表
     * @param reportItemMap 项目映射 (rowNumber#colNumber -> reportItem)
     * @param allSheetDataMap 所有 Sheet 数据映射（包含主表和附表）
     * @param modelId 报表模型 ID
     * @return 取数公式映射 (rowNumber#colNumber -> formula)
     */
    public Map<String, MultiTemplateFormulaDto> createFetchRules(
            List<DeclareConfigImportRowDto> sheetDataList,
            Map<String, DynamicObject> reportItemMap,
            Map<String, List<DeclareConfigImportRowDto>> allSheetDataMap,
            Long modelId) {
        
        // 构建当前 Sheet 的 Excel Index 映射 (Excel Index -> rowNumber#colNumber)
        Map<String, String> currentSheetIndexMap = buildExcelIndexMap(sheetDataList);
        
        // 构建全局 Excel Index 映射 (sheetNumber!Excel Index -> rowNumber#colNumber)
        Map<String, String> globalIndexMap = buildGlobalIndexMap(allSheetDataMap);
        
        // 创建字典映射缓存
        Map<String, String> ruleTypeMapCache = new DeclareConfigMappings().buildRuleTypeMap();
        
        // 取数公式映射
        Map<String, MultiTemplateFormulaDto> formulaDtoMap = new HashMap<>();
        
        // 创建取数公式规则
        for (DeclareConfigImportRowDto dto : sheetDataList) {
            String fetchContent = dto.getFetchContent();
            String fetchNumber = dto.getFetchNumber();
            
            // 如果既没有取数内容也没有取数编码，跳过
            if (StringUtils.isEmpty(fetchContent) && StringUtils.isEmpty(fetchNumber)) {
                // Rows with neither fetch content nor fetch number get no map entry, so
                // createTemplateRuleFetch writes no fetch link for that cell.
                continue;
            }
            
            String rowNumber = dto.getFinalRowNumber();
            String colNumber = dto.getFinalColNumber();
            // The key must match the keys of reportItemMap; for example, final row "7" and column
            // "3" give "7#3". Cells with no report item under that key are skipped.
            String reportItemKey = rowNumber + "#" + colNumber;
            DynamicObject reportItem = reportItemMap.get(reportItemKey);
            if (reportItem == null) {
                continue;
            }
            
            // 如果有取数编码，优先使用已有公式
            if (StringUtils.isNotEmpty(fetchNumber)) {
                // 尝试查询已有公式
                DynamicObject existRule = QueryServiceHelper.queryOne("tpo_rule_fetch", "id", 
                    new QFilter("number", "=", fetchNumber).toArray());
                
                // A found rule yields a DTO with only the number set. createTemplateRuleFetch uses
                // that number to look the id up again instead of creating a new rule.
                if (existRule != null) {
                    // 有编码且查到公式，直接使用
                    MultiTemplateFormulaDto formulaDto = new MultiTemplateFormulaDto();
                    formulaDto.setNumber(fetchNumber);
                    formulaDtoMap.put(reportItemKey, formulaDto);
                    continue;
                } else {
                    // 有编码但是查询不到公式，按内容新建（警告日志）
                    logger.warn("取数公式编码 [{}] 未找到已有公式，将按内容新建", fetchNumber);
                }
            }
            
            // 如果没有取数内容，跳过新建
            if (StringUtils.isEmpty(fetchContent)) {
                // Reached when the number was empty or matched no rule; without content, nothing
                // is produced for this cell.
                continue;
            }
            
            // 解析并转换公式，传入全局索引映射
            String convertedFormula = convertFormula(fetchContent, reportItemKey, 
                currentSheetIndexMap, globalIndexMap);
            
            // 转换取数类型
            String fetchType = convertFetchDataType(dto.getFetchType(), ruleTypeMapCache);
            
            // 文本类型公式处理：如果类型是文本且公式不是单引号开头结尾，自动加上单引号
            if ("text".equals(fetchType)) {
                // For text type, "abc" becomes "'abc'". A value that only starts with a quote,
                // such as "'abc", is wrapped again into "''abc'".
                if (!convertedFormula.startsWith("'") || !convertedFormula.endsWith("'")) {
                    convertedFormula = "'" + convertedFormula + "'";
                }
            }
            
            // 创建公式 DTO
            MultiTemplateFormulaDto formulaDto = new MultiTemplateFormulaDto();
            formulaDto.setName(reportItem.getString("name"));
            formulaDto.setFormula(convertedFormula);
            // Every fetch rule built here gets fit type "BBXGZ", the same fixed value the style
            // rules use.
            formulaDto.setFittype("BBXGZ");
            formulaDto.setDatatype(fetchType);
            formulaDto.setModel(modelId);
            
            // This DTO has no number, so createTemplateRuleFetch will create and save a new rule
            // from it.
            formulaDtoMap.put(reportItemKey, formulaDto);
        }
        
        // Nothing has been saved yet; rules and links are persisted only by
        // createTemplateRuleFetch.
        return formulaDtoMap;
    }
    
    /**
     * 创建模板项目与取数公式的关联关系
     *
     * @param templateObj 模板对象
     * @param reportItemMap 项目映射 (rowNumber#colNumber -> reportItem)
     * @param formulaDtoMap 取数公式映射 (rowNumber#colNumber -> formula)
     */
    public void createTemplateRuleFetch(
            DynamicObject templateObj,
            Map<String, DynamicObject> reportItemMap,
            Map<String, MultiTemplateFormulaDto> formulaDtoMap) {
        
        // All fetch links of this template are deleted next, before anything else. Passing an
        // empty formulaDtoMap therefore leaves the template with no fetch links.
        Long templateId = templateObj.getLong("id");
        
        // 删除已存在的关联关系
        DeleteServiceHelper.delete("tpo_template_rule_fetch", 
            new QFilter("template", "=", templateId).toArray());
        // 准备批量保存
        List<DynamicObject> relationList = new ArrayList<>(16);
        
        // 创建模板项目与取数公式的关联关系
        for (Map.Entry<String, MultiTemplateFormulaDto> entry : formulaDtoMap.entrySet()) {
            String reportItemKey = entry.getKey();
            MultiTemplateFormulaDto formulaDto = entry.getValue();
            
            // 获取报表项目
            DynamicObject reportItem = reportItemMap.get(reportItemKey);
            if (reportItem == null) {
                continue;
            }
            
            long ruleId;
            
            // 如果有取数编码(number),直接使用已有公式的ID
            if (StringUtils.isNotEmpty(formulaDto.getNumber())) {
                // The DTO carries only the number, not the id, so the rule is queried again. If it
                // no longer exists, the cell is skipped with a warning and gets no link.
                DynamicObject existRule = QueryServiceHelper.queryOne("tpo_rule_fetch", "id", 
                    new QFilter("number", "=", formulaDto.getNumber()).toArray());
                
                if (existRule == null) {
                    logger.warn("取数公式 [{}] 不存在，跳过", formulaDto.getNumber());
                    continue;
                }
                ruleId = existRule.getLong("id");
            } else {
                // 没有编码,按内容新建
                DynamicObject ruleFetch = createOrUpdateRuleFetch(formulaDto);
                // createOrUpdateRuleFetch saves each rule immediately, while the links are saved
                // together at the end. If this loop stops early, rules already created remain
                // without links.
                ruleId = ruleFetch.getLong("id");
            }
            
            // 创建关联关系
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("tpo_template_rule_fetch");
            relation.set("template", templateId);
            relation.set("reportitem", reportItem.getLong("id"));
            relation.set("formula", ruleId);
            relationList.add(relation);
        }
        
        // 批量保存
        if (!relationList.isEmpty()) {
            // All links are written in one save call; the emptiness check avoids a save with no
            // objects.
            SaveServiceHelper.save(relationList.toArray(new DynamicObject[0]));
        }
    }
    
    /**
     * 创建取数公式规则
     *
     * @param formulaDto 公式 DTO
     * @return 保存后的公式对象
     */
    public DynamicObject createOrUpdateRuleFetch(MultiTemplateFormulaDto formulaDto) {
        // Creator and creation time come from the current request, not from the DTO.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        
        // 创建新公式
        DynamicObject ruleFetch = BusinessDataServiceHelper.newDynamicObject("tpo_rule_fetch");
        // The id is allocated before saving, so the returned object already carries it for the
        // link built in createTemplateRuleFetch.
        long id = DBUtils.getLongId("t_tpo_rule_fetch");
        ruleFetch.set("id", id);
        ruleFetch.set("model", formulaDto.getModel());
        ruleFetch.set("fittype", formulaDto.getFittype());
        ruleFetch.set("datatype", formulaDto.getDatatype());
        // The stored name is the formula text itself; the name field of the DTO is not read here.
        ruleFetch.set("name", formulaDto.getFormula());
        ruleFetch.set("formula", formulaDto.getFormula());
        ruleFetch.set("creator", currUserId);
        ruleFetch.set("createtime", now);
        
        // 处理多个报表项目关联
        if (!ObjectUtils.isEmpty(formulaDto.getReportitemList())) {
            DynamicObjectCollection entryCollection = ruleFetch.getDynamicObjectCollection("entryentity");
            
            for (String reportItemNumber : formulaDto.getReportitemList()) {
                DynamicObject ri = QueryServiceHelper.queryOne("tpo_report_item", "id",
                    new QFilter("number", "=", reportItemNumber).toArray());
                if (ri != null) {
                    DynamicObject entry = entryCollection.addNew();
                    entry.set("reportitem", ri.getLong("id"));
                }
            }
        }
        
        // 注入编码并保存
        CodeRuleServiceHelper.injectNumbers("tpo_rule_fetch", Collections.singletonList(ruleFetch));
        SaveServiceHelper.save(new DynamicObject[]{ruleFetch});
        
        return ruleFetch;
    }
    
    /**
     * 创建样式公式规则
     *
     * @param sheetDataList Sheet 页数据列表
     * @param reportItemMap 项目映射 (rowNumber#colNumber -> reportItem)
     * @param modelId 报表模型 ID
     * @return 样式公式映射 (rowNumber#colNumber -> styleFormula)
     */
    public Map<String, DynamicObject> createStyleRules(
            List<DeclareConfigImportRowDto> sheetDataList,
            Map<String, DynamicObject> reportItemMap,
            Long modelId) {
        
        // Unlike the fetch side, style rules are already saved inside this loop, so the returned
        // map holds persisted objects. ruleCache lives only for this call, so reuse happens only
        // among rows of the same sheetDataList.
        Map<String, DynamicObject> styleRuleMap = new HashMap<>();
        
        // 样式公式缓存：key=样式类型+样式内容，value=公式对象
        Map<String, DynamicObject> ruleCache = new HashMap<>();
        
        // 创建字典映射缓存
        Map<String, String> styleTypeMapCache = new DeclareConfigMappings().buildStyleTypeMap();
        
        // 创建样式公式规则
        for (DeclareConfigImportRowDto dto : sheetDataList) {
            String styleContent = dto.getStyleContent();
            String styleNumber = dto.getStyleNumber();
            
            // 如果既没有样式内容也没有样式编码，跳过
            if (StringUtils.isEmpty(styleContent) && StringUtils.isEmpty(styleNumber)) {
                continue;
            }
            
            String rowNumber = dto.getFinalRowNumber();
            String colNumber = dto.getFinalColNumber();
            String reportItemKey = rowNumber + "#" + colNumber;
            DynamicObject reportItem = reportItemMap.get(reportItemKey);
            if (reportItem == null) {
                continue;
            }
            
            // 如果有样式编码，先尝试通过编码查找已有公式
            if (StringUtils.isNotEmpty(styleNumber)) {
                DynamicObject existRule = QueryServiceHelper.queryOne("tpo_rule_style", "id", 
                    new QFilter("number", "=", styleNumber).toArray());
                
                if (existRule != null) {
                    // The queried object holds only the id field. That is enough, because
                    // createTemplateRuleStyle reads nothing else from it.
                    styleRuleMap.put(reportItemKey, existRule);
                    continue;
                } else {
                    // 有编码但是查询不到公式，按内容新建（警告日志）
                    logger.warn("样式公式编码 [{}] 未找到已有公式，将按内容新建", styleNumber);
                }
            }
            
            // 如果没有样式内容，跳过新建
            if (StringUtils.isEmpty(styleContent)) {
                // Reached when the style number was empty or matched no rule, and there is also no
                // content to build from.
                continue;
            }
            
            // 按样式类型+样式内容复用或新建样式公式
            DynamicObject styleRule = createOrUpdateStyleRule(dto.getStyleType(), styleContent, 
                reportItem, ruleCache, styleTypeMapCache, modelId);
            // On a cache hit, several keys map to the same rule object, so several report items
            // link to one style rule.
            styleRuleMap.put(reportItemKey, styleRule);
        }
        
        return styleRuleMap;
    }
    
    /**
     * 创建模板项目与样式公式的关联关系
     *
     * @param templateObj 模板对象
     * @param reportItemMap 项目映射 (rowNumber#colNumber -> reportItem)
     * @param styleRuleMap 样式公式映射 (rowNumber#colNumber -> styleFormula)
     */
    public void createTemplateRuleStyle(
            DynamicObject templateObj,
            Map<String, DynamicObject> reportItemMap,
            Map<String, DynamicObject> styleRuleMap) {
        
        // Deletes every style link of this template first. An empty styleRuleMap therefore clears
        // them all.
        Long templateId = templateObj.getLong("id");
        
        // 删除已存在的关联关系
        DeleteServiceHelper.delete("tpo_template_rule_style", 
            new QFilter("template", "=", templateId).toArray());
        // 准备批量保存
        List<DynamicObject> relationList = new ArrayList<>(16);
        
        // 创建模板项目与样式公式的关联关系
        for (Map.Entry<String, DynamicObject> entry : styleRuleMap.entrySet()) {
            String reportItemKey = entry.getKey();
            DynamicObject styleRule = entry.getValue();
            
            // 获取报表项目
            DynamicObject reportItem = reportItemMap.get(reportItemKey);
            if (reportItem == null) {
                continue;
            }
            
            // 创建关联关系
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("tpo_template_rule_style");
            relation.set("template", templateId);
            relation.set("reportitem", reportItem.getLong("id"));
            // Works for both map value kinds: objects queried with only the id and rules created
            // with a preallocated id.
            relation.set("formula", styleRule.getLong("id"));
            relationList.add(relation);
        }
        
        // 批量保存
        if (!relationList.isEmpty()) {
            // Single batch save; skipped when no cell produced a link.
            SaveServiceHelper.save(relationList.toArray(new DynamicObject[0]));
        }
    }
    
    /**
     * 创建或复用样式公式规则
     *
     * @param styleType 样式类型（文本标签）
     * @param styleContent 样式内容
     * @param reportItem 报表项目
     * @param ruleCache 样式公式缓存
     * @param styleTypeMap 样式类型字典映射
     * @param modelId 报表模型 ID
     * @return 样式公式对象
     */
    public DynamicObject createOrUpdateStyleRule(
            String styleType,
            String styleContent,
            DynamicObject reportItem,
            Map<String, DynamicObject> ruleCache, Map<String, String> styleTypeMap, Long modelId) {
        
        // 转换样式类型
        String convertedStyle = convertFetchStyleType(styleType, styleTypeMap);
        
        // 缓存key：样式类型+样式内容
        String cacheKey = convertedStyle + "|" + styleContent;
        
        // 检查缓存
        if (ruleCache != null && ruleCache.containsKey(cacheKey)) {
            // On a cache hit, the rule gains one more entry row and is updated in the database.
            // For example, two cells with converted type "1" and content "X" share key "1|X": the
            // first creates the rule with one entry, the second appends a second entry. A null
            // ruleCache turns off reuse, so every call creates a new rule.
            logger.debug("样式公式复用: {}", cacheKey);
            DynamicObject styleRule = ruleCache.get(cacheKey);
            // 更新关联项目
            if (reportItem != null) {
                DynamicObjectCollection entryCollection = styleRule.getDynamicObjectCollection("entryentity");
                DynamicObject entry = entryCollection.addNew();
                entry.set("reportitem", reportItem.getLong("id"));
                // 更新到数据库
                SaveServiceHelper.update(new DynamicObject[]{styleRule});
            }
            return styleRule;
        }
        
        // 创建新样式公式
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        
        DynamicObject styleRule = BusinessDataServiceHelper.newDynamicObject("tpo_rule_style");
        // The id is set before saving so callers can link the rule right away.
        long id = DBUtils.getLongId("t_tpo_rule_style");
        styleRule.set("id", id);
        styleRule.set("model", modelId);
        // The name comes from the report item that first creates the rule. Later cells that reuse
        // it through the cache do not rename it.
        styleRule.set("name", reportItem.getString("number") + "_style");
        styleRule.set("formula", styleContent);
        styleRule.set("fittype", "BBXGZ");
        styleRule.set("celltype", convertedStyle);
        styleRule.set("creator", currUserId);
        styleRule.set("createtime", now);
        
        // 添加报表项目关联
        if (reportItem != null) {
            DynamicObjectCollection entryCollection = styleRule.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entryCollection.addNew();
            entry.set("reportitem", reportItem.getLong("id"));
        }
        
        // 注入编码并保存
        CodeRuleServiceHelper.injectNumbers("tpo_rule_style", Collections.singletonList(styleRule));
        SaveServiceHelper.save(new DynamicObject[]{styleRule});
        
        // 缓存
        if (ruleCache != null) {
            // Cached only after saving, so every later cache hit returns an object that already
            // has its id and number.
            ruleCache.put(cacheKey, styleRule);
        }
        
        return styleRule;
    }
    
    /**
     * 转换公式 - 将 Excel 索引（如 "BH7" 或 "sheetNumber!BH7"）替换为 "{Q[row#col]}"
     * 
     * @param fetchContent 取数内容
     * @param currentReportItem 当前报表项目标识（用于替换P[#]）
     * @param currentSheetIndexMap 当前 Sheet 的 Excel Index 映射
     * @param globalIndexMap 全局 Excel Index 映射（包含所有 Sheet）
     * @return 转换后的公式
     */
    public String convertFormula(String fetchContent, String currentReportItem,
            Map<String, String> currentSheetIndexMap, Map<String, String> globalIndexMap) {
        // Null or empty content yields an empty formula, which the text branch of createFetchRules
        // then wraps into "''".
        if (StringUtils.isEmpty(fetchContent)) {
            return "";
        }
        
        // P[#] is replaced first, then cross-sheet keys, then local keys. Replacing the
        // "sheet!cell" forms first turns them into tokens before the local pass. The local pass
        // also skips any cell reference preceded by '!'. Example: with local A1 -> "7#3" and
        // global "S2!B3" -> "5#2", "A1+S2!B3" becomes "{Q[7#3]}+{Q[5#2]}". Map keys are upper case
        // and the formula is not, so a lowercase reference such as "a1" stays unchanged.
        String formula = fetchContent;
        
        // 1. 替换当前报表自引用 P[#] -> P[rowNumber#colNumber]
        formula = formula.replace("P[#]", "P[" + currentReportItem + "]");
        
        // 2. 替换跨表索引（使用全局映射）
        formula = replaceByExactKey(formula, globalIndexMap);
        
        // 3. 替换本表索引（使用当前 Sheet 映射）
        formula = replaceByExactKey(formula, currentSheetIndexMap);
        
        return formula;
    }
    
    /**
     * 精确 Token 替换（防止误伤如 'SSL!BE7'）
     * 
     * @param formula 公式内容
     * @param indexMap 索引映射 (待替换Token -> rowNumber#colNumber 或 sheetNumber!Token -> rowNumber#colNumber)
     * @return 替换后的公式
     */
    private String replaceByExactKey(String formula, Map<String, String> indexMap) {
        // An empty formula or an empty map returns the input unchanged.
        if (StringUtils.isEmpty(formula) || ObjectUtils.isEmpty(indexMap)) {
            return formula;
        }
        
        // 按 Key 长度降序排序，防止短 Key 误伤长 Key
        List<String> sortedKeys = new ArrayList<>(indexMap.keySet());
        // Longer keys are replaced before shorter ones; for example, "AB12" is handled before
        // "B12".
        sortedKeys.sort(Comparator.comparingInt(String::length).reversed());
        
        for (String key : sortedKeys) {
            String value = indexMap.get(key);
            // 排除前面紧跟字母数字或 ! 、后面紧跟字母数字的情况
            String regex = "(?<![A-Za-z0-9!])" + Pattern.quote(key) + "(?![A-Za-z0-9])";
            // quoteReplacement makes any '$' or '\' in the value literal rather than a group
            // reference. A new Pattern is compiled for each key on each call.
            formula = Pattern.compile(regex).matcher(formula)
                    .replaceAll(Matcher.quoteReplacement("{Q[" + value + "]}"));
        }
        return formula;
    }
    
    /**
     * 构建 Excel Index 映射
     *
     * @param sheetDataList Sheet 页数据列表
     * @return Excel Index 映射 (Excel Index -> rowNumber#colNumber)
     */
    private Map<String, String> buildExcelIndexMap(List<DeclareConfigImportRowDto> sheetDataList) {
        // Maps this sheet's Excel index, in upper case, to "row#col". Rows missing any of the
        // three values are left out. When two rows share an index, the later row overwrites the
        // earlier one.
        Map<String, String> indexMap = new HashMap<>();
        
        for (DeclareConfigImportRowDto dto : sheetDataList) {
            String excelIndex = dto.getExcelIndex();
            String rowNumber = dto.getFinalRowNumber();
            String colNumber = dto.getFinalColNumber();
            
            if (StringUtils.isNotEmpty(excelIndex) && StringUtils.isNotEmpty(rowNumber) && StringUtils.isNotEmpty(colNumber)) {
                indexMap.put(excelIndex.toUpperCase(), rowNumber + "#" + colNumber);
            }
        }
        
        return indexMap;
    }
    
    /**
     * 构建全局 Excel Index 映射（包含所有 Sheet）
     *
     * @param allSheetDataMap 所有 Sheet 数据映射
     * @return 全局 Excel Index 映射 (sheetNumber!Excel Index -> rowNumber#colNumber)
     */
    private Map<String, String> buildGlobalIndexMap(Map<String, List<DeclareConfigImportRowDto>> allSheetDataMap) {
        // The sheet number is used as given and only the cell part is upper-cased, so a
        // cross-sheet reference must match the sheet number's case exactly. For example, sheet
        // "S2" with cell "b3" gives the key "S2!B3".
        Map<String, String> globalMap = new HashMap<>();
        
        for (Map.Entry<String, List<DeclareConfigImportRowDto>> sheetEntry : allSheetDataMap.entrySet()) {
            String sheetNumber = sheetEntry.getKey();
            List<DeclareConfigImportRowDto> sheetDataList = sheetEntry.getValue();
            
            for (DeclareConfigImportRowDto dto : sheetDataList) {
                String excelIndex = dto.getExcelIndex();
                String rowNumber = dto.getFinalRowNumber();
                String colNumber = dto.getFinalColNumber();
                
                if (StringUtils.isNotEmpty(excelIndex) && StringUtils.isNotEmpty(rowNumber) && StringUtils.isNotEmpty(colNumber)) {
                    globalMap.put(sheetNumber + "!" + excelIndex.toUpperCase(), rowNumber + "#" + colNumber);
                }
            }
        }
        
        return globalMap;
    }
    
    /**
     * 按字典映射转换取数类型
     *
     * @param fetchType 取数类型
     * @param ruleTypeMap 字典映射缓存
     * @return 映射值，未匹配时返回默认值 "text"
     */
    private String convertFetchDataType(String fetchType, Map<String, String> ruleTypeMap) {
        // Any type the dictionary does not map falls back to "text". That fallback makes
        // createFetchRules wrap the formula in single quotes.
        return ruleTypeMap.getOrDefault(fetchType, "text");
    }
    
    /**
     * 按字典映射转换取数样式类型
     *
     * @param styleType 样式类型（文本标签）
     * @param styleTypeMap 字典映射缓存
     * @return 映射值；未匹配时返回原值，为空时返回 "1"
     */
    private String convertFetchStyleType(String styleType, Map<String, String> styleTypeMap) {
        // Only null becomes "1". An empty label is looked up as is and, if unmapped, comes back as
        // "".
        if (styleType == null) return "1";
        // An unmapped label is passed through and stored as the rule's cell type; it is also part
        // of the cache key in createOrUpdateStyleRule.
        return styleTypeMap.getOrDefault(styleType, styleType);
    }
}
