/*
 * Exports the configuration of selected tpo_template sheets, meaning report-item row and column
 * definitions plus fetch and style formulas, as spreadsheet rows that DeclareConfigExcelWriter
 * writes and uploads, returning the file URL. exportBatchData drives two passes over the loaded
 * templates: the first parses each template's content_tag into a global report item to cell and
 * report item to sheet index and loads the per-sheet formula maps, the second turns each
 * template's entry lines into row DTOs. Formulas travel from the loaders to the row builder as
 * number|content|type strings, and their {Q[item]} references are rewritten against the global
 * index, so every template must be indexed before any row is built. Failures inside the parsing,
 * formula-loading and row-building helpers are logged and give empty or partial results instead of
 * aborting the export.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.export;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigConstants;
import kd.taxc.tpo.business.multidideclare.declareconfig.excel.DeclareConfigExcelWriter;

/**
 * 申报配置项数据导出服务
 * <p>
 * 将页签模板的配置信息（取数公式、样式公式、报表项映射）导出为 Excel 文件。
 * </p>
 * <p>调用链：</p>
 * <pre>
 * exportBatchData → loadTemplatesForExport → parseContentTag
 *                 → loadFetchFormulas & loadStyleFormulas
 *                 → buildExportDataForSheet
 *                 → excelWriter.writeAndUpload()
 * </pre>
 *
 * @see DeclareConfigExcelWriter
 */
public class DeclareConfigExportService implements DeclareConfigConstants {

    /**
     * 本类日志
     */
    private static final Log logger = LogFactory.getLog(DeclareConfigExportService.class);

    /**
     * Excel 写入器（负责数据类型/格式/样式类型值映射、写入、上传等）
     */
    private final DeclareConfigExcelWriter excelWriter = new DeclareConfigExcelWriter();

    // ===========================================
    // 对外接口方法
    // ===========================================

    /**
     * 批量导出选中页签的取数公式、样式公式及报表项信息为 Excel 文件。
     * <p>
     * 调用链：
     * <ol>
     *   <li>loadTemplatesForExport
     *   <li>parseContentTag → reportItemToExcelIndex（反向索引）
     *   <li>loadFetchFormulas / loadStyleFormulas → 公式索引
     *   <li>buildExportDataForSheet → List&lt;DeclareConfigExportRowDto&gt;（本页签引用逆向为 C4 格式；跨页签引用逆向为 页签编号!C4 格式）
     *   <li>writeAndUpload → 返回文件url地址
     * </ol>
     *
     * @param options 导出选项（包含页签列表、导出开关、成员简化、文件名前缀等）
     * @return 导出文件下载 URL
     */
    public String exportBatchData(DeclareConfigExportOptions options) {
        // 步骤1：查询 tpo_template 多个单据（含 content_tag）
        List<DynamicObject> templateList = loadTemplatesForExport(options);
        // Empty when no sheet numbers were given or none of them matched a tpo_template; the
        // export stops here with a business exception instead of producing an empty file.
        if (ObjectUtils.isEmpty(templateList)) {
            throw new KDBizException(ResManager.loadKDString("没有可导出的页签数据", "DeclareConfigExportService_0", "taxc-tpo", new Object[0]));
        }
        // Rows of all sheets are gathered here, sheet after sheet in the order the template query
        // returned them.
        List<DeclareConfigExportRowDto> exportDataList = new ArrayList<>();
        // 步骤2：构建全局索引（所有页签中每个报表项 → sheetNumber+Excel坐标 映射）
        // 第一轮：解析每个页签的 content_tag，构建 reportItemNumber → (excelIndex, sheetNumber) 映射
        Map<String, Map<String, String>> sheetFetchFormulaMap = new HashMap<>();
        Map<String, Map<String, String>> sheetStyleFormulaMap = new HashMap<>();
        // Global across all selected templates: if one report item appears in the content_tag of
        // two templates, the template processed later overwrites the earlier cell and sheet.
        Map<String, String> reportItemToExcelIndex = new HashMap<>();
        Map<String, String> reportItemToSheet = new HashMap<>();

        for (DynamicObject template : templateList) {
            String sheetNumber = template.getString("number");
            logger.info("开始导出页签: {}", sheetNumber);
            Map<String, String> cellToReportItem = parseContentTag(template);
            for (Map.Entry<String, String> entry : cellToReportItem.entrySet()) {
                // Inverts cell to item; when one item sits in several cells of the same template,
                // whichever entry the HashMap yields last wins.
                reportItemToExcelIndex.put(entry.getValue(), entry.getKey());
                reportItemToSheet.put(entry.getValue(), sheetNumber);
            }
            // When a switch is off the sheet gets no map entry, so the lookup in the second pass
            // returns null and buildExportDataForSheet leaves those DTO fields unset.
            if (options.isExportFetchRule()) {
                sheetFetchFormulaMap.put(sheetNumber, loadFetchFormulas(template));
            }
            if (options.isExportStyleRule()) {
                sheetStyleFormulaMap.put(sheetNumber, loadStyleFormulas(template));
            }
        }
        // 第二轮：逐页签构建导出数据（跨页签引用依据全局索引加页签编号前缀）
        for (DynamicObject template : templateList) {
            // This pass must start only after the first has finished: a formula on an early sheet
            // may reference an item whose cell is known only once a later template's content_tag
            // has been parsed.
            String sheetNumber = template.getString("number");
            List<DeclareConfigExportRowDto> sheetDataList = buildExportDataForSheet(
                    template, sheetNumber,
                    sheetFetchFormulaMap.get(sheetNumber), sheetStyleFormulaMap.get(sheetNumber),
                    reportItemToExcelIndex, reportItemToSheet, options.isSimplifyMemberCode());
            exportDataList.addAll(sheetDataList);
        }
        // 步骤3：构建文件名 & 写入 Excel + 上传
        String fileName = buildFileName(options, templateList);
        // The writer receives the complete list in one call and returns the URL of the uploaded
        // file.
        String fileUrl = excelWriter.writeAndUpload(exportDataList, fileName);
        logger.info("批量导出完成，共 {} 条数据，fileName: {}", exportDataList.size(), fileName);
        return fileUrl;
    }


    // ===========================================
    // 内部工具方法
    // ===========================================

    /**
     * 构建导出文件名
     *
     * @param options      导出选项（含文件名前缀）
     * @param templateList 页签列表（未使用，保留签名）
     * @return 文件名
     */
    private String buildFileName(DeclareConfigExportOptions options,
                                 List<DynamicObject> templateList) {
        // The second-resolution timestamp keeps names apart; a prefix of vat gives vat_ then the
        // yyyyMMdd_HHmmss stamp then .xlsx, and an empty prefix falls back to the fixed
        // tpo_template_ head.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));

        String prefix = options.getFileNamePrefix();
        if (StringUtils.isNotEmpty(prefix)) {
            return prefix + "_" + timestamp + ".xlsx";
        }
        return "tpo_template_" + timestamp + ".xlsx";
    }

    /**
     * 根据页签编码列表查询 tpo_template 数据
     *
     * @param options 导出选项（含页签编码列表）
     * @return 符合条件的页签列表
     */
    private List<DynamicObject> loadTemplatesForExport(DeclareConfigExportOptions options) {
        List<String> sheetNumbers = options.getSheetNumbers();
        if (ObjectUtils.isEmpty(sheetNumbers)) {
            return new ArrayList<>();
        }
        // Numbers that match no template are simply absent from the result; the select list has to
        // include every field read later from these objects, such as id, number and content_tag.
        QFilter qFilter = new QFilter("number", "in", sheetNumbers);
        return QueryServiceHelper.query("tpo_template", "id,number,name,content_tag,model.id", new QFilter[]{qFilter});
    }

    /**
     * 解析页签的 content_tag，提取 Excel 坐标 → 报表项编码 映射关系。
     * <p>
     * <b>坐标系转换：</b>
     * <pre>
     * 0-based 坐标                      Excel 1-based 坐标
     * row=3(第4行), col=2(C列)   →    row=4, col="C"
     * excelIndex = colLetter(col) + (row + 1)
     * </pre>
     * </p>
     *
     * @param template 页签单据
     * @return Excel 坐标 → reportItemNumber 映射
     */
    private Map<String, String> parseContentTag(DynamicObject template) {
        Map<String, String> result = new HashMap<>();
        try {
            String contentTag = template.getString("content_tag");
            if (StringUtils.isEmpty(contentTag)) {
                return result;
            }
            // Expects a JSON root with a sheets object; its keys are not compared with the
            // template number, so cells from every inner sheet go into one map and a cell address
            // repeated across inner sheets keeps whichever sheet is iterated last.
            JSONObject sheetsJson = JSONObject.parseObject(contentTag).getJSONObject("sheets");
            if (sheetsJson == null) {
                return result;
            }
            for (String sheetKey : sheetsJson.keySet()) {
                JSONObject sheetJson = sheetsJson.getJSONObject(sheetKey);
                if (sheetJson == null) {
                    continue;
                }

                // 读取 sheetJson 下的 data.dataTable 结构
                // dataTable 层级: { "rowIndex": { "colIndex": { "value": "${reportItem}", ... } } }
                JSONObject dataTable = sheetJson.getJSONObject("data") == null ? null : sheetJson.getJSONObject("data").getJSONObject("dataTable");
                // Rows are keyed by 0-based row index text and each row holds cells keyed by
                // 0-based column index text; sheets without this structure are skipped.
                if (dataTable == null) {
                    continue;
                }
                for (String rowKey : dataTable.keySet()) {
                    JSONObject rowJson = dataTable.getJSONObject(rowKey);
                    if (rowJson == null) {
                        continue;
                    }
                    for (String colKey : rowJson.keySet()) {
                        JSONObject cellJson = rowJson.getJSONObject(colKey);
                        if (cellJson == null) {
                            continue;
                        }
                        // 取单元格值（如 "${report_item_001}"）
                        String value = cellJson.getString("value");

                        // value 需要为 "${report_item_code}" 格式，即以 "${" 起始、"}" 结束
                        if (StringUtils.isNotEmpty(value) && value.startsWith("${") && value.endsWith("}")) {
                            // 提取报表项编码：去掉 "${" 前缀和 "}" 后缀
                            // 如 "${report_item_001}" → "report_item_001"
                            String reportItemKey = value.substring(2, value.length() - 1);
                            // 坐标转换：0-based(row,col) → 1-based Excel 坐标(如 "C4")
                            // colLetter(2) = "C"（0-based 2 对应 C 列），rowIndex=3 + 1 = 4
                            // 公式: excelIndex = colLetter(col) + (row + 1)
                            String excelIndex = toColumnLetter(Integer.parseInt(colKey)) + (Integer.parseInt(rowKey) + 1);
                            // Row key 3 and column key 2 give C4. A non-numeric row or column key
                            // throws in the line above, and the catch below then ends the whole
                            // parse, returning only the cells collected so far.
                            result.put(excelIndex, reportItemKey);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, malformed JSON included, is logged with the sheet number and the map
            // built so far is still returned, so that sheet loses cell addresses rather than
            // failing the export.
            logger.warn("解析 content_tag 失败: {}", template.getString("number"), e);
        }
        return result;
    }

    /**
     * 加载取数公式：查询 tpo_template_rule_fetch 及其关联公式。
     * <p>取数公式原文可能包含 {Q[reportItemKey]} 引用，
     * 调用方后续通过 {@link #reverseFormula} 逆向为 Excel 坐标格式。</p>
     *
     * @param template 页签（tpo_template）
     * @return reportItemNumber → "formulaNumber|formulaContent|fetchType"
     */
    private Map<String, String> loadFetchFormulas(DynamicObject template) {
        Map<String, String> result = new HashMap<>();
        try {
            // 查询当前页签的取数公式关联行
            List<DynamicObject> relations = QueryServiceHelper.query(
                    "tpo_template_rule_fetch",
                    "reportitem.number,formula.number,formula.formula,formula.datatype",
                    new QFilter("template", "=", template.getLong("id")).toArray());
            logger.info("页签[{}] 取数公式关联表查询返回 {} 条",
                    template.getString("number"), relations.size());
            for (DynamicObject relation : relations) {
                // Keyed by report item number, so when two relation rows share an item the later
                // row overwrites the earlier one.
                String reportItemNumber = relation.getString("reportitem.number");
                String formulaNumber = relation.getString("formula.number");
                String formulaContent = relation.getString("formula.formula");
                String fetchType = relation.getString("formula.datatype");
                logger.debug("取数公式行: reportitem.number=[{}], formula.number=[{}], formula=[{}], datatype=[{}]",
                        reportItemNumber, formulaNumber, formulaContent, fetchType);
                // Rows without a report item or formula text are dropped; a missing formula number
                // becomes an empty first part, while a null datatype is joined as the text null by
                // string concatenation.
                if (StringUtils.isEmpty(reportItemNumber) || StringUtils.isEmpty(formulaContent)) {
                    continue;
                }
                // 将 formulaNumber 也包含在值中，后续导出时直接使用
                // 格式: formulaNumber|formulaContent|fetchType
                result.put(reportItemNumber, (formulaNumber != null ? formulaNumber : "") + "|"
                        + formulaContent + "|" + fetchType);
            }
            logger.info("页签[{}] 有效取数公式 {} 条",
                    template.getString("number"), result.size());
        } catch (Exception e) {
            // A failed query is logged and whatever was collected is returned; an empty map means
            // this sheet's DTOs get no fetch fields.
            logger.warn("加载取数公式失败", e);
        }
        return result;
    }

    /**
     * 加载样式公式：查询 tpo_template_rule_style 及其关联公式。
     * <p>样式公式原文可能包含 {Q[reportItemKey]} 引用，
     * 调用方后续通过 {@link #reverseFormula} 逆向为 Excel 坐标格式。</p>
     *
     * @param template 页签（tpo_template）
     * @return reportItemNumber → "formulaNumber|formulaContent|cellType"
     */
    private Map<String, String> loadStyleFormulas(DynamicObject template) {
        Map<String, String> result = new HashMap<>();
        try {
            // 查询当前页签的样式公式关联行
            List<DynamicObject> relations = QueryServiceHelper.query(
                    "tpo_template_rule_style",
                    "reportitem.number,formula.number,formula.formula,formula.celltype",
                    new QFilter("template", "=", template.getLong("id")).toArray());
            logger.info("页签[{}] 样式公式关联表查询返回 {} 条",
                    template.getString("number"), relations.size());
            for (DynamicObject relation : relations) {
                // Uses the same three-part encoding as the fetch loader, with celltype as the
                // third part.
                String reportItemNumber = relation.getString("reportitem.number");
                String formulaNumber = relation.getString("formula.number");
                String formulaContent = relation.getString("formula.formula");
                String cellType = relation.getString("formula.celltype");
                logger.debug("样式公式行: reportitem.number=[{}], formula.number=[{}], formula=[{}], celltype=[{}]",
                        reportItemNumber, formulaNumber, formulaContent, cellType);
                // Same filtering as for fetch rules: no report item or no formula text means no
                // style rule for that item.
                if (StringUtils.isEmpty(reportItemNumber) || StringUtils.isEmpty(formulaContent)) {
                    continue;
                }
                // 将 formulaNumber 也包含在值中，后续导出时直接使用
                // 格式: formulaNumber|formulaContent|cellType
                result.put(reportItemNumber, (formulaNumber != null ? formulaNumber : "") + "|"
                        + formulaContent + "|" + cellType);
            }
            logger.info("页签[{}] 有效样式公式 {} 条",
                    template.getString("number"), result.size());
        } catch (Exception e) {
            // A failed query leaves this sheet without style fields but does not stop the export.
            logger.warn("加载样式公式失败", e);
        }
        return result;
    }

    /**
     * 从数据库数据构建单个申报页签的导出数据行列表。
     * <p>
     * <b>数据装配链路：</b>
     * <pre>
     * QueryServiceHelper.query("tpo_template", ...)
     *         ↓ 遍历 entryentity（一条报表项行定义）
     * 报表项行/列信息 → DeclareConfigExportRowDto 字段值
     * fetchFormulaMap  → 填充 fetchNumber/fetchContent/fetchType
     * styleFormulaMap  → 填充 styleNumber/styleContent/styleType
     * reportItemToExcelIndex → 填充 excelIndex
     *         ↓
     * List&lt;DeclareConfigExportRowDto&gt;
     * </pre>
     * </p>
     *
     * @param template                  页签单据
     * @param sheetNumber               页签编码
     * @param fetchFormulaMap           取数公式索引（可为 null，表示未导出公式）
     * @param styleFormulaMap           样式公式索引（可为 null，表示未导出公式）
     * @param reportItemToExcelIndex    全局反向索引，用于公式逆向替换
     * @param reportItemToSheet         reportItemKey → 所属页签编码 映射（用于跨页签公式检测）
     * @param simplifyMemberCode        是否简化成员代码（非主表行去除父级字段值_前缀）
     * @return 已填充公式等字段的导出行列表
     */
    private List<DeclareConfigExportRowDto> buildExportDataForSheet(
            DynamicObject template, String sheetNumber,
            Map<String, String> fetchFormulaMap, Map<String, String> styleFormulaMap,
            Map<String, String> reportItemToExcelIndex, Map<String, String> reportItemToSheet,
            boolean simplifyMemberCode) {
        // Filled in query order and returned even if building stops partway, so earlier rows
        // survive a failure.
        List<DeclareConfigExportRowDto> result = new ArrayList<>();
        try {
            // 查询页签分录中报表项的行列定义（entryentity 是一对多子分录）
            List<DynamicObject> entries = QueryServiceHelper.query(
                    "tpo_template",
                    "entryentity.reportitem.number,"
                            + "entryentity.reportitem.row.number,"
                            + "entryentity.reportitem.row.name,"
                            + "entryentity.reportitem.row.parent.number,"
                            + "entryentity.reportitem.col.number,"
                            + "entryentity.reportitem.col.name,"
                            + "entryentity.reportitem.col.parent.number,"
                            + "entryentity.reportitem.col.datatype,"
                            + "entryentity.reportitem.col.format,"
                            + "entryentity.reportitem.col.maxlength,"
                            + "entryentity.reportitem.col.defaultvalue",
                    new QFilter("id", "=", template.getLong("id")).toArray());
            // 逐行构建导出数据（跳过无报表项编码或无行列编码的行）
            for (DynamicObject entry : entries) {
                // Each row of this query carries one entryentity line flattened with its report
                // item's row and column data, so one template yields many rows.
                String reportItemNumber = entry.getString("entryentity.reportitem.number");
                // 跳过空报表项编码行（子分录可能存在空行）
                if (StringUtils.isEmpty(reportItemNumber)) {
                    continue;
                }
                String rowNumber = entry.getString("entryentity.reportitem.row.number");
                String rowName = entry.getString("entryentity.reportitem.row.name");
                String parentRowNumber = entry.getString("entryentity.reportitem.row.parent.number");
                String colNumber = entry.getString("entryentity.reportitem.col.number");
                String colName = entry.getString("entryentity.reportitem.col.name");
                String parentColNumber = entry.getString("entryentity.reportitem.col.parent.number");

                // 跳过行列编码为空的无效子分录行
                if (StringUtils.isEmpty(rowNumber) || StringUtils.isEmpty(colNumber)) {
                    continue;
                }

                // 1. 构造 DTO，填充基础字段
                DeclareConfigExportRowDto dto = new DeclareConfigExportRowDto();
                dto.setSheetNumber(sheetNumber);
                // 先判是否主表行（需原始 rowNumber，不受简化影响）
                // 主表判定以 DeclareConfigConstants#MAIN_TABLE_ROW_NUMBERS 为准
                dto.setMainTable(MAIN_TABLE_ROW_NUMBERS.contains(rowNumber));
                // excelIndex 来自全局反向索引（当前行自己的坐标，不受简化影响）
                String excelIndex = reportItemToExcelIndex.get(reportItemNumber);
                // Items absent from every parsed content_tag get an empty address instead of null,
                // which the writer then receives as is.
                dto.setExcelIndex(excelIndex != null ? excelIndex : "");
                // rowNumber / colNumber 导出格式说明：
                //   仅简化非主表行，去除父级字段值代码_前缀
                //   主表行保持原样
                dto.setRowNumber(simplifyMemberCode && !dto.isMainTable() ? stripParentPrefix(rowNumber, parentRowNumber) : rowNumber);
                dto.setRowName(rowName != null ? rowName : "");
                dto.setParentRowNumber(parentRowNumber != null ? parentRowNumber : "");
                dto.setColNumber(simplifyMemberCode && !dto.isMainTable() ? stripParentPrefix(colNumber, parentColNumber) : colNumber);
                dto.setColName(colName != null ? colName : "");
                dto.setParentColNumber(parentColNumber != null ? parentColNumber : "");
                // 2. 数据类型内码转显示字符串
                dto.setColType(excelWriter.reverseDataType(entry.getString("entryentity.reportitem.col.datatype")));
                // 3. 格式内码转显示字符串
                dto.setColFormat(excelWriter.reverseFormat(entry.getString("entryentity.reportitem.col.format")));
                // 4. 最大长度转整数
                Object maxLength = entry.get("entryentity.reportitem.col.maxlength");
                // Text that is not a plain integer, such as 10.5, leaves colMaxLength null rather
                // than dropping the row.
                if (maxLength != null) {
                    try {
                        dto.setColMaxLength(Integer.parseInt(maxLength.toString()));
                    } catch (NumberFormatException ignored) {
                        // 最大长度无法解析为整数时忽略
                    }
                }
                // 5. 默认值直接取原始字符串
                dto.setColDefaultValue(entry.getString("entryentity.reportitem.col.defaultvalue"));

                // 6. 取数公式：从 fetchFormulaMap 查找并填充取数编码/公式/类型
                if (fetchFormulaMap != null && fetchFormulaMap.containsKey(reportItemNumber)) {
                    // The loaders always write two separators, so F01|{Q[a]}*2|text splits into
                    // F01, {Q[a]}*2 and text.
                    String[] parts = fetchFormulaMap.get(reportItemNumber).split("\\|", 3);
                    dto.setFetchNumber(parts[0]);
                    // 6.1 逆向公式格式：{Q[key]}→C4，再剥离 'XXX' 文本式公式外层单引号
                    String fetchContent = parts.length > 1 ? reverseFormula(parts[1], reportItemToExcelIndex, reportItemToSheet, sheetNumber) : "";
                    // Quote stripping runs after reverseFormula, so references inside a quoted
                    // text formula are rewritten as well; only fetch content is stripped.
                    dto.setFetchContent(stripOuterQuotes(fetchContent));
                    // 6.2 取数类型内码转显示字符串（缺省 text）
                    dto.setFetchType(excelWriter.reverseRuleType(parts.length > 2 ? parts[2] : "text"));
                }

                // 7. 样式公式：从 styleFormulaMap 查找并填充样式编码/公式/类型
                if (styleFormulaMap != null && styleFormulaMap.containsKey(reportItemNumber)) {
                    // Style rules go through the same split and reference rewriting as fetch
                    // rules, but without quote stripping.
                    String[] parts = styleFormulaMap.get(reportItemNumber).split("\\|", 3);
                    dto.setStyleNumber(parts[0]);
                    dto.setStyleContent(parts.length > 1 ? reverseFormula(parts[1], reportItemToExcelIndex, reportItemToSheet, sheetNumber) : "");
                    // 样式类型内码转显示字符串（缺省 1）
                    dto.setStyleType(excelWriter.reverseStyleType(parts.length > 2 ? parts[2] : "1"));
                }

                result.add(dto);
            }
        } catch (Exception e) {
            // A failure drops the rest of this sheet's rows but keeps those already built and all
            // other sheets' rows; the export still completes.
            logger.error("构建页签 [{}] 导出数据失败", sheetNumber, e);
        }
        return result;
    }

    // ===========================================
    // 公式逆向 & 坐标工具
    // ===========================================

    /**
     * 公式逆向替换：将内部格式转换为 Excel 格式。
     * <p>
     * <pre>
     * {Q[report_item_001]}            →  C4                 （本页签引用）
     * {Q[report_item_001]}            →  other_sheet!C5     （跨页签引用，前缀为页签编号）
     * P[...含#...]                    →  P[#]
     * </pre>
     * </p>
     *
     * @param formula                 原始公式字符串
     * @param reportItemToExcelIndex  reportItemKey → Excel 坐标映射
     * @param reportItemToSheet       reportItemKey → 所属页签编码映射（用于跨页签公式检测）
     * @param currentSheetNumber      当前导出的页签编码
     * @return Excel 格式公式字符串
     */
    private String reverseFormula(String formula,
                                  Map<String, String> reportItemToExcelIndex,
                                  Map<String, String> reportItemToSheet,
                                  String currentSheetNumber) {
        // An empty formula is exported as an empty string.
        if (StringUtils.isEmpty(formula)) {
            return "";
        }
        // 逐个替换所有 {Q[reportItemKey]} 为 C4（本页签）或 other_sheet!C5（跨页签）
        // 按 key 长度降序排列，避免较短 key 误匹配其他 key 内部子串
        // 例："report_item_12" 先于 "report_item_1" 替换
        Map<String, String> qReplacements = new LinkedHashMap<>(16);
        // The key list spans all selected sheets, so each formula is checked against every indexed
        // item; tokens whose item is not indexed stay as written.
        List<String> reportItemKeys = new ArrayList<>(reportItemToExcelIndex.keySet());
        reportItemKeys.sort(Comparator.comparingInt(String::length).reversed());
        for (String reportItemKey : reportItemKeys) {
            String excelIndex = reportItemToExcelIndex.get(reportItemKey);
            String itemSheet = reportItemToSheet.get(reportItemKey);
            String replacement;
            // Example: current sheet S1, formula {Q[a]}+{Q[b]} with a at C4 on S1 and b at D5 on
            // S2 gives C4+S2!D5.
            if (itemSheet != null && !itemSheet.equals(currentSheetNumber)) {
                // 跨页签引用：使用 页签编号!C5 格式
                replacement = itemSheet + "!" + excelIndex;
            } else {
                // 本页签引用：使用 C4 格式
                replacement = excelIndex;
            }
            qReplacements.put("{Q[" + reportItemKey + "]}", replacement);
        }
        for (Map.Entry<String, String> entry : qReplacements.entrySet()) {
            // String.replace rewrites every occurrence of a token, so an item referenced twice is
            // replaced twice; the P[...] normalisation below then runs on the already rewritten
            // text.
            formula = formula.replace(entry.getKey(), entry.getValue());
        }

        // 将公式中内容含 # 的 P[...] 统一替换为 P[#]
        formula = replacePFormula(formula);
        return formula;
    }

    /**
     * 将公式中内容含 '#' 的 P[...] 统一替换为 P[#]，其余 P[...] 原样保留。
     * <p>
     * 线性扫描：依次定位 "P[" 及其后第一个 ']'，缺少 ']' 时剩余原文原样保留。
     * </p>
     */
    private String replacePFormula(String formula) {
        if (StringUtils.isEmpty(formula)) {
            return formula;
        }
        StringBuilder result = new StringBuilder();
        // 上一处 P[...] 的 ] 位置，i 从其后一位继续扫描
        int pEnd;

        // Each step copies text up to and including one P[...] span and resumes after its closing
        // bracket. Trace for P[x#1]+P[y]: the first span holds #, becomes P[#], and scanning
        // resumes at +; the second span has no #, so +P[y] is copied, giving P[#]+P[y].
        for (int i = 0; i < formula.length(); i = pEnd + 1) {
            int pStart = formula.indexOf("P[", i);
            // 无更多 P[ → 将剩余原文落入 result，结束扫描
            if (pStart < 0) {
                result.append(formula, i, formula.length());
                break;
            }
            // The first ] after the opening ends the span, with no bracket nesting; P[] yields an
            // empty inner part and is kept.
            pEnd = formula.indexOf(']', pStart + 2);
            // Without a closing bracket the rest of the text, from the current scan position on,
            // is copied unchanged.
            if (pEnd < 0) {
                // 存在 P[ 但缺少 ] → 不做加工，剩余原文落入 result 结束
                result.append(formula, i, formula.length());
                break;
            }
            String inner = formula.substring(pStart + 2, pEnd);
            // Only the span itself is normalised; the text between the previous span and this P[
            // is copied before it.
            if (inner.contains("#")) {
                // 保留 P[ 之前的原文，P[...] 整体替换为 "P[#]"
                result.append(formula, i, pStart);
                result.append("P[#]");

            } else {
                // 内容不含 #：原样保留到 ] 为止
                result.append(formula, i, pEnd + 1);
            }
        }
        return result.toString();
    }

    /**
     * 数字列索引转 Excel 列字母（0-based）。
     * <p>0→A, 1→B, ..., 25→Z, 26→AA, 27→AB, ...</p>
     */
    private String toColumnLetter(int colIndex) {
        StringBuilder sb = new StringBuilder();
        int quotient = colIndex; // 0-based：第一轮用原索引
        // Trace for 27: 27 mod 26 is 1 giving B, then 27/26-1 is 0 giving A in front, then -1 ends
        // the loop, so the result is AB; 26 gives AA the same way, and a negative index yields an
        // empty string.
        while (quotient >= 0) {
            sb.insert(0, (char) ('A' + quotient % 26));
            // 列字母无零位，进位时需减 1（如 26 → "AA"）
            quotient = quotient / 26 - 1;
            // quotient 降到 -1 表示已处理完最高位
            if (quotient < 0) {
                break;
            }
        }
        return sb.toString();
    }

    // ===========================================
    // 字段处理工具方法
    // ===========================================

    /**
     * 简化成员代码：去除行/列编码中的 "父级编码_" 前缀。
     *
     * @param rowNumber       本行/列编码（如 "row_01_04"）
     * @param parentRowNumber 父级编码（如 "row_01"）
     * @return 去除前缀后的编码（如 "04"）；不以该前缀开头时原样返回
     */
    private String stripParentPrefix(String rowNumber, String parentRowNumber) {
        // Null or empty codes, or a missing parent, leave the code untouched.
        if (StringUtils.isEmpty(rowNumber) || StringUtils.isEmpty(parentRowNumber)) {
            return rowNumber;
        }
        // 检查是否以 "{parentRowNumber}_" 开头，有则去除
        String prefix = parentRowNumber + "_";
        // The underscore is required: row_014 with parent row_01 does not match and is returned
        // whole.
        if (rowNumber.startsWith(prefix)) {
            return rowNumber.substring(prefix.length());
        }
        return rowNumber;
    }

    /**
     * 文本式取数公式格式化：去掉公式最外层的单引号包裹。
     * <p>例："'xxx'" → "xxx"</p>
     *
     * @param formula 原始公式
     * @return 去引号后的公式（非文本式公式原样返回）
     */
    private String stripOuterQuotes(String formula) {
        // 1. 检查是否以 ' 开头和结尾且长度 >= 2（单字符 ' 不算）
        if (formula != null && formula.length() >= 2
                && formula.startsWith("'") && formula.endsWith("'")) {
            // 2. 去掉首尾各 1 个字符（一对单引号）
            return formula.substring(1, formula.length() - 1);
        }
        // 3. 非文本式公式，原样返回
        return formula;
    }
}
