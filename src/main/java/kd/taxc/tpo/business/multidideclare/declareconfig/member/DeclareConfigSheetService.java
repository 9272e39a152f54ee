/*
 * Keeps the declaration template records stored as "tpo_template" in step with one imported sheet.
 * A template is looked up by sheet number and then fully loaded. Its entry rows are then synced
 * with the imported row DTOs, and ${row#col} placeholders with cell styles are written into the
 * spreadsheet JSON held in content_tag. The same "rowNumber#colNumber" key links the entry rows,
 * the report item map and the placeholder text. The two update methods save the template and throw
 * KDBizException on failure, while the two clear methods also save but only log failures.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.member;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigConstants;
import kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigMappings;
import kd.taxc.tpo.business.multidideclare.declareconfig.imports.DeclareConfigImportRowDto;

import org.apache.poi.ss.util.CellReference;

/**
 * 页签服务类
 */
public class DeclareConfigSheetService implements DeclareConfigConstants {

    private static final Log logger = LogFactory.getLog(DeclareConfigSheetService.class);

    /**
     * 加载模板，模板不存在时抛出异常
     *
     * @param sheetNumber 页签编码
     * @return 模板对象
     */
    public DynamicObject loadOrCreateTemplate(String sheetNumber) {
        // A lightweight query by number is used only to test whether the template exists; the row
        // it returns is not the editable entity.
        DynamicObject template = QueryServiceHelper.queryOne(
                "tpo_template",
                "id,number,name,content_tag,model.id",
                new QFilter("number", "=", sheetNumber).toArray()
        );

        if (template != null) {
            // Reloads the full entity by id so that the entry collection and content_tag can be
            // changed and saved back.
            return BusinessDataServiceHelper.loadSingle(template.getLong("id"), "tpo_template");
        }

        // 阻止：模板不存在直接抛异常
        throw new KDBizException(String.format(ResManager.loadKDString("页签编码[%s]不存在，请先创建页签", "DeclareConfigSheetService_0", "taxc-tpo", new Object[0]), sheetNumber));
    }

    /**
     * 生成页签的报表项分录
     *
     * @param templateObj 模板对象
     * @param reportItemMap 报表项Map
     * @param sheetDataList 页签数据列表
     */
    public void generateTemplateEntry(DynamicObject templateObj, Map<String, DynamicObject> reportItemMap, List<DeclareConfigImportRowDto> sheetDataList) {
        // The collection is edited in place: entries are added, kept or removed, and the whole
        // template is saved at the end.
        DynamicObjectCollection entryCollection = templateObj.getDynamicObjectCollection("entryentity");

        // 构建现有分录Map（key: rowcol）
        Map<String, DynamicObject> existingEntryMap = new java.util.HashMap<>();
        // Existing entries are indexed by rowcol; entries without a report item or with an empty
        // rowcol are left out, and for a duplicate rowcol the last entry wins.
        for (DynamicObject entry : entryCollection) {
            DynamicObject reportItem = entry.getDynamicObject("reportitem");
            if (reportItem != null) {
                // 使用 rowcol 作为 key
                String rowCol = entry.getString("rowcol");
                if (StringUtils.isNotEmpty(rowCol)) {
                    existingEntryMap.put(rowCol, entry);
                }
            }
        }

        // 记录所有报表项分录（用于清理不属于本页签的分录）
        Set<String> needKeepKeys = new HashSet<>(16);

        // 新增或保留分录
        for (DeclareConfigImportRowDto dto : sheetDataList) {
            String rowNumber = dto.getFinalRowNumber();
            String colNumber = dto.getFinalColNumber();
            if (StringUtils.isEmpty(rowNumber) || StringUtils.isEmpty(colNumber)) {
                continue;
            }
            // For example, row "10" and column "3" give the key "10#3". The same key is looked up
            // in reportItemMap and compared with the stored rowcol values.
            String reportItemKey = rowNumber + "#" + colNumber;
            DynamicObject reportItem = reportItemMap.get(reportItemKey);

            // A DTO with no matching report item is skipped and not added to needKeepKeys, so any
            // existing entry under that key is removed by the cleanup loop.
            if (reportItem == null) {
                continue;
            }

            needKeepKeys.add(reportItemKey);

            // 如果已存在，保留
            if (existingEntryMap.containsKey(reportItemKey)) {
                continue;
            }

            // 不存在，新增
            DynamicObject entry = entryCollection.addNew();
            entry.set("reportitem", reportItem.getLong("id"));
            // rowcol is filled from the report item's number, so later existing and keep checks
            // only match when that number equals the row#col key.
            entry.set("rowcol", reportItem.getString("number")); // 保存坐标用于精确匹配
        }

        // 清理不属于本页签的报表项分录
        Iterator<DynamicObject> iterator = entryCollection.iterator();
        // Entries with an empty rowcol always survive; every other entry is removed unless its key
        // was seen in this import. An empty sheetDataList therefore removes all entries that have
        // a rowcol.
        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            String rowCol = entry.getString("rowcol");
            if (StringUtils.isNotEmpty(rowCol) && !needKeepKeys.contains(rowCol)) {
                iterator.remove();
            }
        }

        // Saves the template even when no entry was added or removed.
        SaveServiceHelper.save(new DynamicObject[]{templateObj});
    }

    /**
     * 更新模板的content_tag，将Excel单元格标记为${rowNumber#colNumber}格式
     *
     * @param templateObj 模板对象
     * @param sheetDataList 页签数据列表
     */
    public void updateTemplateContentTag(DynamicObject templateObj, List<DeclareConfigImportRowDto> sheetDataList) {
        // An empty content_tag logs a warning and returns without saving; nothing is thrown.
        String contentTag = templateObj.getString("content_tag");
        if (StringUtils.isEmpty(contentTag)) {
            logger.warn("页签 [{}] 的 content_tag 为空，跳过更新", templateObj.getString("number"));
            return;
        }

        try {
            // Malformed JSON throws here and is wrapped into KDBizException by the catch below.
            JSONObject rootJson = JSONObject.parseObject(contentTag);
            JSONObject sheetsJson = rootJson.getJSONObject("sheets");
            if (sheetsJson == null) {
                logger.warn("页签 [{}] 的 sheets 为空，跳过更新", templateObj.getString("number"));
                return;
            }

            // 遍历所有sheet
            DeclareConfigMappings mappings = new DeclareConfigMappings();
            // The mappings are built once per call and shared by every sheet and row.
            Map<String, String> dataTypeMap = mappings.buildDataTypeMap();
            Map<String, String> styleTypeMap = mappings.buildStyleTypeMap();
            // Each sheet that has data.dataTable receives the same placeholders; there is no check
            // of which sheet a DTO belongs to.
            for (Map.Entry<String, Object> sheetEntry : sheetsJson.entrySet()) {
                JSONObject sheetJson = (JSONObject) sheetEntry.getValue();
                JSONObject data = sheetJson.getJSONObject("data");
                if (data == null) {
                    continue;
                }

                JSONObject dataTable = data.getJSONObject("dataTable");
                if (dataTable == null) {
                    continue;
                }

                // 遍历本页签的所有报表项数据进行更新（不校验文件内是否存在该单元格）
                for (DeclareConfigImportRowDto dto : sheetDataList) {
                    String excelIndex = dto.getExcelIndex();
                    if (StringUtils.isEmpty(excelIndex)) {
                        continue;
                    }

                    String rowNumber = dto.getFinalRowNumber();
                    String colNumber = dto.getFinalColNumber();
                    if (StringUtils.isEmpty(rowNumber) || StringUtils.isEmpty(colNumber)) {
                        continue;
                    }

                    // 解析 excelIndex 获取行列号
                    CellReference cellRef = new CellReference(excelIndex);
                    int row = cellRef.getRow();
                    int col = cellRef.getCol();
                    // 目标值
                    String cellValue = "${" + rowNumber + "#" + colNumber + "}";

                    // 在 dataTable 中更新单元格的 value
                    // 格式: dataTable 结构为 {"37": {"2": value, "3": value}}
                    // 37 是行号，2, 3 是列号，value 可以是字符串或 JSONObject（含 value 和 style）
                    String rowKey = String.valueOf(row);
                    String colKey = String.valueOf(col);
                    JSONObject rowJson = dataTable.getJSONObject(rowKey);
                    if (rowJson == null) {
                        rowJson = new JSONObject();
                        dataTable.put(rowKey, rowJson);
                    }
                    // A cell stored as a plain value rather than an object is replaced by a new
                    // object, so the earlier plain value is dropped.
                    Object cellObj = rowJson.get(colKey);
                    JSONObject cellJson = cellObj instanceof JSONObject ? (JSONObject) cellObj : null;
                    if (cellJson == null) {
                        cellJson = new JSONObject();
                        rowJson.put(colKey, cellJson);
                    }
                    // 更新/新增 value 字段
                    cellJson.put("value", cellValue);

                    // 设置样式
                    JSONObject style = cellJson.getJSONObject("style");
                    if (style == null) {
                        style = new JSONObject();
                        cellJson.put("style", style);
                    }
                    setCellStyleByDataType(style, dto, dataTypeMap, styleTypeMap);

                    logger.debug("更新单元格 [{}] 值为: {}", excelIndex, cellValue);
                }
            }

            // 保存更新后的 content_tag
            templateObj.set("content_tag", rootJson.toJSONString());
            SaveServiceHelper.save(new DynamicObject[]{templateObj});
            logger.info("页签 [{}] 的 content_tag 更新完成", templateObj.getString("number"));

        } catch (Exception e) {
            logger.error("更新页签 [{}] 的 content_tag 失败", templateObj.getString("number"), e);
            // The cause's message is added to the localized error text so that the caller sees why
            // the update failed.
            throw new KDBizException(String.format(ResManager.loadKDString("更新页签 [%1$s] 的 content_tag 失败：%2$s", "DeclareConfigSheetService_1", "taxc-tpo", new Object[0]), templateObj.getString("number"), e.getMessage()));
        }
    }

    /**
     * 清空页签的报表项分录
     *
     * @param templateId 模板ID
     */
    public void clearTemplateEntry(Long templateId) {
        // Any failure is logged and swallowed, so the caller gets no signal that the entries were
        // not cleared.
        try {
            DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
            // A missing template id is silently ignored.
            if (templateObj != null) {
                templateObj.getDynamicObjectCollection("entryentity").clear();
                SaveServiceHelper.save(new DynamicObject[]{templateObj});
                logger.info("清空页签 [{}] 的报表项分录", templateId);
            }
        } catch (Exception e) {
            logger.error("清空页签 [{}] 报表项分录失败", templateId, e);
        }
    }

    /**
     * 清空页签的content_tag标记
     * 将所有 ${rowNumber#colNumber} 格式的单元格value清空为空字符串
     *
     * @param templateObj 模板对象
     */
    public void clearTemplateContentTag(DynamicObject templateObj) {
        // Unlike updateTemplateContentTag, failures here are only logged and never rethrown.
        try {
            String contentTag = templateObj.getString("content_tag");
            if (StringUtils.isEmpty(contentTag)) {
                return;
            }

            JSONObject rootJson = JSONObject.parseObject(contentTag);
            JSONObject sheetsJson = rootJson.getJSONObject("sheets");
            if (sheetsJson == null) {
                return;
            }

            // 遍历所有sheet
            for (String sheetKey : sheetsJson.keySet()) {
                JSONObject sheetJson = sheetsJson.getJSONObject(sheetKey);
                if (sheetJson == null) {
                    continue;
                }
                JSONObject data = sheetJson.getJSONObject("data");
                if (data == null) {
                    continue;
                }
                JSONObject dataTable = data.getJSONObject("dataTable");
                if (dataTable == null) {
                    continue;
                }

                // 遍历dataTable清空所有${xx#xx}格式的值
                // 结构: {"37": {"2": value, "3": value}} 或 {"37": {"2": {"value": "...", "style": {...}}}}
                for (String rowKey : dataTable.keySet()) {
                    JSONObject rowJson = dataTable.getJSONObject(rowKey);
                    if (rowJson == null) {
                        continue;
                    }
                    for (String colKey : rowJson.keySet()) {
                        Object cellObj = rowJson.get(colKey);
                        JSONObject cellJson = cellObj instanceof JSONObject ? (JSONObject) cellObj : null;
                        if (cellJson == null) {
                            // 如果不是 JSONObject，可能是简单类型，跳过
                            logger.debug("cell[row={},col={}] 不是 JSONObject，实际内容: {}", rowKey, colKey, rowJson.get(colKey));
                            continue;
                        }
                        String value = cellJson.getString("value");
                        logger.debug("cell[row={},col={}] value={}", rowKey, colKey, value);
                        // Only values that start with "${" and end with "}" are cleared, to an
                        // empty string rather than removed. The cell's style, including styles set
                        // during an update, is left in place.
                        if (StringUtils.isNotEmpty(value) && value.startsWith("${") && value.endsWith("}")) {
                            cellJson.put("value", "");
                            // Puts the same cell object back under its existing key; the value was
                            // already changed in place.
                            rowJson.put(colKey, cellJson);
                            logger.info("清空 cell[row={},col={}] value: {} -> \"\"", rowKey, colKey, value);
                        }
                    }
                    dataTable.put(rowKey, rowJson);
                }
            }

            // 保存更新后的 content_tag
            templateObj.set("content_tag", rootJson.toJSONString());
            // Saves whenever the JSON parsed and had sheets, even if no cell matched.
            SaveServiceHelper.save(new DynamicObject[]{templateObj});
            logger.info("清理页签 [{}] 的content_tag标记", templateObj.getString("number"));

        } catch (Exception e) {
            logger.error("清理页签 [{}] content_tag失败", templateObj.getString("number"), e);
        }
    }

    /**
     * 根据数据类型设置单元格的样式（对齐方式、格式等）
     *
     * @param style 样式JSON对象
     * @param dto 行数据
     * @param dataTypeMap 数据类型映射
     * @param styleTypeMap 样式类型映射
     */
    private void setCellStyleByDataType(JSONObject style, DeclareConfigImportRowDto dto, 
                                        Map<String, String> dataTypeMap, Map<String, String> styleTypeMap) {
        // 1. 数据类型设置
        if (StringUtils.isNotEmpty(dto.getColType())) {
            // A colType with no mapping is used as it is, so a raw value such as "date" still
            // picks the date branch.
            String systemType = dataTypeMap.getOrDefault(dto.getColType(), dto.getColType());

            // Every branch sets the same background colour; any type other than decimal, integer
            // or date falls through to the left-aligned text branch.
            switch (systemType) {
                case "decimal":
                case "integer":
                    // 数字类型：靠右对齐，千分位格式，2位小数
                    style.put("hAlign", 2); // 右对齐
                    style.put("backColor", "#d4ffaa");
                    // Integers get the two-decimal thousands format too, e.g. 1234 is shown as
                    // 1,234.00.
                    style.put("formatter", "#,##0.00");
                    break;
                case "date":
                    // 日期类型：靠中对齐
                    style.put("hAlign", 1); // 中对齐
                    style.put("formatter", "yyyy/m/d;@");
                    style.put("backColor", "#d4ffaa");
                    break;
                case "text":
                default:
                    // 文本类型：靠左对齐
                    style.put("hAlign", 0); // 左对齐
                    style.put("backColor", "#d4ffaa");
                    break;
            }
        }

        // 2. 样式类型设置（文本对齐方式：左、中、右）
        if (StringUtils.isNotEmpty(dto.getStyleType())) {
            String systemStyleType = styleTypeMap.getOrDefault(dto.getStyleType(), dto.getStyleType());

            // Only "2" or "3" force hAlign 1. For example, a decimal cell with style type "3" ends
            // up centred but keeps its number format, while other style values leave the hAlign
            // from step 1, or none if colType was empty.
            if ("2".equals(systemStyleType) || "3".equals(systemStyleType)) {
                // 文件导入表visualalignment.horizontalAlign 1:靠中对齐 2：靠右对齐 0：靠左对齐
                // 如果文件表上设置了靠中靠右，覆盖excel上的默认对齐方式
                // 注意：如果文件表没有设置，保持excel上的对齐方式
                style.put("hAlign", 1); // 中对齐
            }
        }
    }
}
