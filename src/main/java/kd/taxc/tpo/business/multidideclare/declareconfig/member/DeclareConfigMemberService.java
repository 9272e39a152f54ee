/*
 * Turns imported declaration-config sheet rows into row-dimension members, column-dimension
 * members and report items. Each record is looked up by its number alone, updated if found and
 * created if not. Callers run preprocessAllSheets first so every row carries final row and column
 * numbers. Then, per sheet, they run processRowMembers and processColMembers, and pass the two
 * maps those return into createReportItems; the final numbers are the keys joining the three
 * steps. Each create or update is saved at once, one record per save call, and rows flagged as
 * main-table rows keep their template numbers and leave found members untouched.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.member;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigConstants;
import kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigMappings;
import kd.taxc.tpo.business.multidideclare.declareconfig.imports.DeclareConfigImportOptions;
import kd.taxc.tpo.business.multidideclare.declareconfig.imports.DeclareConfigImportRowDto;

/** 维成员/报表项处理服务。 */
public class DeclareConfigMemberService implements DeclareConfigConstants {

    // 日志记录器
    private static final Log logger = LogFactory.getLog(DeclareConfigMemberService.class);

    /**
     * 预处理所有Sheet的数据 - 计算二级编码并标识固定行。
     *
     * @param allSheetDataMap 所有Sheet数据
     * @param options         导入选项
     */
    public void preprocessAllSheets(Map<String, List<DeclareConfigImportRowDto>> allSheetDataMap,
        DeclareConfigImportOptions options) {
        // A null options object turns both append flags off, so every final number equals its raw
        // number.
        boolean rowAppend = options != null && options.isRowCodeAppendParent();
        boolean colAppend = options != null && options.isColCodeAppendParent();
        // Sheets are processed independently; the map keys are not used here.
        for (List<DeclareConfigImportRowDto> dtoList : allSheetDataMap.values()) {
            preprocessSheetData(dtoList, rowAppend, colAppend);
        }
    }

    /**
     * 预处理单个Sheet的数据。
     *
     * @param dtoList   Sheet行数据列表
     * @param rowAppend 行编码是否追加父级
     * @param colAppend 列编码是否追加父级
     */
    private void preprocessSheetData(List<DeclareConfigImportRowDto> dtoList, boolean rowAppend, boolean colAppend) {
        for (DeclareConfigImportRowDto dto : dtoList) {
            // The main-table flag is decided from the raw row number against
            // MAIN_TABLE_ROW_NUMBERS. It must be set here, before the branch below and before the
            // member services read isMainTable.
            dto.setMainTable(MAIN_TABLE_ROW_NUMBERS.contains(dto.getRowNumber()));

            String rawRow = dto.getRowNumber();
            String parentRow = dto.getParentRowNumber();
            String rawCol = dto.getColNumber();
            String parentCol = dto.getParentColNumber();

            // 主表模板固定行：直接使用模板编码/列码，不进行父级拼接。
            if (dto.isMainTable()) {
                // Main-table rows skip parent joining even when append is on and a parent number
                // is present.
                dto.setFinalRowNumber(rawRow);
                dto.setFinalColNumber(rawCol);
                continue;
            }

            // 行编码：是否按“父级_当前”方式追加
            if (rowAppend && StringUtils.isNotEmpty(parentRow) && StringUtils.isNotEmpty(rawRow)) {
                // Example: parent row "A1" and row "3" with append on give "A1_3". If either part
                // is empty, the raw row number is kept, which may itself be empty; such rows are
                // later skipped by processRowMembers and createReportItems.
                dto.setFinalRowNumber(parentRow + "_" + rawRow);
            } else {
                dto.setFinalRowNumber(rawRow);
            }

            // 列编码：是否按“父级_当前”方式追加
            if (colAppend && StringUtils.isNotEmpty(parentCol) && StringUtils.isNotEmpty(rawCol)) {
                // Same rule as rows: parent column "C" and column "2" with append on give "C_2",
                // otherwise the raw column number.
                dto.setFinalColNumber(parentCol + "_" + rawCol);
            } else {
                dto.setFinalColNumber(rawCol);
            }
        }
    }

    /**
     * 处理行维成员数据的创建与查询。
     *
     * @param sheetDataList 当前Sheet的数据列表
     * @param modelId       模型ID
     * @param rowParentId   行维度父级ID（可为空）
     * @return 行维成员映射
     */
    public Map<String, DynamicObject> processRowMembers(List<DeclareConfigImportRowDto> sheetDataList, Long modelId,
        Long rowParentId) {
        // When given, this loaded member becomes the parent of rows that have no parent number and
        // of each parent row member created below.
        DynamicObject externalRowParent = null;
        if (rowParentId != null) {
            externalRowParent = BusinessDataServiceHelper.loadSingle(rowParentId, "tpo_row_member");
        }

        Map<String, DynamicObject> rowMemberMap = new HashMap<>();
        // Caches parent members by parent number so each parent is loaded or created only once per
        // call, however many child rows name it.
        Map<String, DynamicObject> parentRowCache = new HashMap<>();

        for (DeclareConfigImportRowDto dto : sheetDataList) {
            String finalRowNumber = dto.getFinalRowNumber();
            String parentRowNumber = dto.getParentRowNumber();

            // Rows without a final row number create no member and get no entry in the returned
            // map.
            if (StringUtils.isEmpty(finalRowNumber)) {
                continue;
            }

            DynamicObject parentRowMember = null;
            if (StringUtils.isNotEmpty(parentRowNumber)) {
                parentRowMember = parentRowCache.get(parentRowNumber);
                if (parentRowMember == null) {
                    // A parent row member uses its number as its name and is marked non-leaf. If
                    // it already exists and the current row is not a main-table row, its stored
                    // name is overwritten with that number.
                    parentRowMember = loadOrCreateRowMember(parentRowNumber, parentRowNumber, false, externalRowParent,
                        modelId,
                        dto);
                    parentRowCache.put(parentRowNumber, parentRowMember);
                    // Adding the parent to the result map means a later row whose final number
                    // equals this parent number is skipped at the duplicate check, not reloaded.
                    rowMemberMap.put(parentRowNumber, parentRowMember);
                }
            } else {
                parentRowMember = externalRowParent;
            }

            // The first row with a given final number decides the member; later duplicates and
            // their names are ignored.
            if (rowMemberMap.containsKey(finalRowNumber)) {
                continue;
            }

            String rowName = dto.getRowName();
            if (StringUtils.isEmpty(rowName)) {
                // An empty row name falls back to the final row number so the member always has a
                // name.
                rowName = finalRowNumber;
            }
            DynamicObject rowParentToUse = parentRowMember;
            DynamicObject rowMember = loadOrCreateRowMember(finalRowNumber, rowName, true, rowParentToUse, modelId, dto);
            rowMemberMap.put(finalRowNumber, rowMember);
        }

        return rowMemberMap;
    }

    /**
     * 根据编码查询行维成员，不存在则创建。
     *
     * @param number   成员编码
     * @param name     成员名称
     * @param isLeaf   是否叶子
     * @param parent   父级成员
     * @param modelId  模型ID
     * @param dto      导入行数据
     * @return 行维成员对象
     */
    public DynamicObject loadOrCreateRowMember(String number, String name, boolean isLeaf, DynamicObject parent,
        Long modelId, DeclareConfigImportRowDto dto) {
        // 先按编码查询id，存在则加载完整对象用于后续更新
        DynamicObject rowMember = QueryServiceHelper.queryOne("tpo_row_member", "id",
            new QFilter("number", "=", number).toArray());
        // The current user is written to the creator and modifier audit fields.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        if (rowMember != null) {
            // queryOne returned only the id column, so the full entity is loaded before it can be
            // changed and saved.
            rowMember = BusinessDataServiceHelper.loadSingle(rowMember.getLong("id"), "tpo_row_member");
            // For main-table rows an existing member is returned as stored, with no save.
            // Otherwise only the name and modifier fields change; parent, level, longnumber and
            // isleaf stay as stored.
            if (!dto.isMainTable()) {
                if (StringUtils.isNotEmpty(name)) {
                    rowMember.set("name", name);
                }
                rowMember.set("modifier", currUserId);
                rowMember.set("modifytime", now);
                SaveServiceHelper.save(new DynamicObject[] { rowMember });
                logger.info("更新行维成员: {}", number);
            }
            return rowMember;
        }

        // 创建新行维成员对象
        rowMember = new DynamicObject(MetadataServiceHelper.getDataEntityType("tpo_row_member"));

        // A freshly generated id is used for both id and masterid.
        long id = DBUtils.getLongId("t_tpo_row_member");
        rowMember.set("id", id);
        rowMember.set("masterid", id);
        rowMember.set("model", modelId);
        rowMember.set("dimension", ROW_DIMENSION_ID);
        rowMember.set("number", number);
        rowMember.set("name", name);
        rowMember.set("status", "C");
        rowMember.set("enable", "1");
        rowMember.set("syspreset", false);
        rowMember.set("isleaf", isLeaf);
        rowMember.set("creator", currUserId);
        rowMember.set("createtime", now);
        rowMember.set("modifier", currUserId);
        rowMember.set("modifytime", now);

        if (parent != null) {
            rowMember.set("parent", parent.getLong("id"));
            // Level, longnumber and fullname extend the parent's values. Example: a parent at
            // level 0 with longnumber "A1" and child number "A1_3" give level 1 and longnumber
            // "A1.A1_3".
            rowMember.set("level", parent.getInt("level") + 1);
            rowMember.set("longnumber", parent.getString("longnumber") + "." + number);
            rowMember.set("fullname", parent.getString("name") + "." + name);
        } else {
            // Without a parent the member is a root at level 0, and its longnumber and fullname
            // are just its own number and name.
            rowMember.set("level", 0);
            rowMember.set("longnumber", number);
            rowMember.set("fullname", name);
        }

        SaveServiceHelper.save(new DynamicObject[] { rowMember });
        logger.info("创建行维成员: {}", number);
        return rowMember;
    }

    /**
     * 处理列维成员的创建与查询。
     *
     * @param sheetDataList 当前Sheet的数据列表
     * @param modelId       模型ID
     * @param colParentId   列维度父级ID（可为空）
     * @return 列维成员映射
     */
    public Map<String, DynamicObject> processColMembers(List<DeclareConfigImportRowDto> sheetDataList, Long modelId,
        Long colParentId) {
        DynamicObject externalColParent = null;
        if (colParentId != null) {
            externalColParent = BusinessDataServiceHelper.loadSingle(colParentId, "tpo_col_member");
        }

        // Both lookup maps are built once per call and passed down, so every member conversion in
        // this sheet reuses them.
        Map<String, String> colFormatMapCache = new DeclareConfigMappings().buildColFormatMap();
        Map<String, String> dataTypeMapCache = new DeclareConfigMappings().buildDataTypeMap();

        Map<String, DynamicObject> colMemberMap = new HashMap<>();
        Map<String, DynamicObject> parentColCache = new HashMap<>();

        for (DeclareConfigImportRowDto dto : sheetDataList) {
            String finalColNumber = dto.getFinalColNumber();
            String parentColNumber = dto.getParentColNumber();

            if (StringUtils.isEmpty(finalColNumber)) {
                continue;
            }

            DynamicObject parentColMember = null;
            if (StringUtils.isNotEmpty(parentColNumber)) {
                parentColMember = parentColCache.get(parentColNumber);
                if (parentColMember == null) {
                    // A parent column member is created with no type (so it converts to "string"),
                    // no length, format or default, and its number as its name.
                    parentColMember = loadOrCreateColMember(parentColNumber, parentColNumber, null, modelId, null, null,
                        null, externalColParent, colFormatMapCache, dataTypeMapCache, dto);
                    // New column members are always saved as leaves, so a member used as a parent
                    // is flipped to non-leaf and saved a second time. A parent already marked
                    // non-leaf is not saved again.
                    if (parentColMember.getBoolean("isleaf")) {
                        parentColMember.set("isleaf", false);
                        SaveServiceHelper.save(new DynamicObject[] { parentColMember });
                    }
                    parentColCache.put(parentColNumber, parentColMember);
                    colMemberMap.put(parentColNumber, parentColMember);
                }
            } else {
                parentColMember = externalColParent;
            }

            // As with rows, the first occurrence of a final column number wins, including one
            // already added as a parent.
            if (colMemberMap.containsKey(finalColNumber)) {
                continue;
            }

            DynamicObject colParentToUse = parentColMember;
            DynamicObject colMember = loadOrCreateColMember(finalColNumber, dto.getColName(), dto.getColType(), modelId,
                dto.getColMaxLength(), dto.getColFormat(), dto.getColDefaultValue(), colParentToUse, colFormatMapCache,
                dataTypeMapCache, dto);
            colMemberMap.put(finalColNumber, colMember);
        }

        return colMemberMap;
    }

    /**
     * 根据编码查询列维成员，不存在则创建。
     *
     * @param number 成员编码
     * @param name 成员名称
     * @param dataType 列数据类型
     * @param modelId 模型ID
     * @param maxLength 最大长度
     * @param format 格式
     * @param defaultValue 默认值
     * @param parent 父级成员
     * @param colFormatMap 列格式映射
     * @param dataTypeMap 数据类型映射
     * @param dto 导入行数据
     * @return 列维成员对象
     */
    public DynamicObject loadOrCreateColMember(String number, String name, String dataType, Long modelId,
        Integer maxLength, String format, String defaultValue, DynamicObject parent,
        Map<String, String> colFormatMap, Map<String, String> dataTypeMap, DeclareConfigImportRowDto dto) {
        // 先按编码查询id，存在则加载完整对象用于后续更新
        DynamicObject colMember = QueryServiceHelper.queryOne("tpo_col_member", "id",
            new QFilter("number", "=", number).toArray());
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        // Both values are converted before the found/new branch because both branches use them.
        String datatype = convertColDataType(dataType, dataTypeMap);
        String convertedFormat = convertColFormat(format, colFormatMap);
        // 已存在则更新基础字段，主表模板不做变更
        if (colMember != null) {
            colMember = BusinessDataServiceHelper.loadSingle(colMember.getLong("id"), "tpo_col_member");
            if (!dto.isMainTable()) {
                if (StringUtils.isNotEmpty(name)) {
                    colMember.set("name", name);
                }
                // The raw type is tested, not the converted one, so an empty imported type does
                // not overwrite the stored type with the "string" fallback.
                if (StringUtils.isNotEmpty(dataType)) {
                    colMember.set("datatype", datatype);
                }
                // A null, zero or negative length leaves the stored maximum length unchanged.
                if (maxLength != null && maxLength > 0) {
                    colMember.set("maxlength", maxLength);
                }
                if (StringUtils.isNotEmpty(convertedFormat)) {
                    colMember.set("format", convertedFormat);
                }

                if (StringUtils.isNotEmpty(defaultValue)) {
                    colMember.set("defaultvalue", defaultValue);
                }
                colMember.set("modifier", currUserId);
                colMember.set("modifytime", now);
                SaveServiceHelper.save(new DynamicObject[] { colMember });
                logger.info("更新列维成员: {}", number);
            }
            return colMember;
        }

        // 创建新列维成员
        colMember = new DynamicObject(MetadataServiceHelper.getDataEntityType("tpo_col_member"));

        long id = DBUtils.getLongId("t_tpo_col_member");
        colMember.set("id", id);
        colMember.set("masterid", id);
        colMember.set("model", modelId);
        colMember.set("dimension", COL_DIMENSION_ID);
        colMember.set("number", number);
        // Only a null name falls back to the number; an empty string name is stored as is.
        colMember.set("name", name != null ? name : number);
        colMember.set("status", "C");
        colMember.set("enable", "1");
        colMember.set("syspreset", false);
        colMember.set("creator", currUserId);
        colMember.set("createtime", now);
        colMember.set("modifier", currUserId);
        colMember.set("modifytime", now);

        // 根据导入表单中的数据类型设置数据类型
        colMember.set("datatype", datatype);

        // 根据导入数据对相关字段进行设置。
        if (maxLength != null && maxLength > 0) {
            colMember.set("maxlength", maxLength);
        }
        if (StringUtils.isNotEmpty(convertedFormat)) {
            // 将导入的格式值映射为维成员“格式”选项值后再保存。
            colMember.set("format", convertedFormat);
        }

        if (StringUtils.isNotEmpty(defaultValue)) {
            colMember.set("defaultvalue", defaultValue);
        }
        if (parent != null) {
            // Every newly created column member starts as a leaf, whatever the parent case.
            colMember.set("isleaf", true);
            colMember.set("parent", parent.getLong("id"));
            colMember.set("level", parent.getInt("level") + 1);
            colMember.set("longnumber", parent.getString("longnumber") + "." + number);
            colMember.set("fullname", parent.getString("name") + "." + (name != null ? name : number));
        } else {
            colMember.set("isleaf", true);
            colMember.set("level", 0);
            colMember.set("longnumber", number);
            colMember.set("fullname", name != null ? name : number);
        }

        SaveServiceHelper.save(new DynamicObject[] { colMember });
        logger.info("创建列维成员: {}", number);
        return colMember;
    }

    /**
     * 转换列格式编码为格式选项值。
     *
     * @param format 导入表中的格式文本
     * @param colFormatMap 格式映射
     * @return 格式选项值
     */
    public String convertColFormat(String format, Map<String, String> colFormatMap) {
        // Null or empty format text is returned unchanged without consulting the map.
        if (StringUtils.isEmpty(format)) {
            return format;
        }
        // Format text that has no mapping passes through unchanged.
        return colFormatMap.getOrDefault(format, format);
    }

    /**
     * 转换列数据类型。
     *
     * @param colType 导入表中的类型文本
     * @param dataTypeMap 数据类型映射
     * @return 数据类型编码
     */
    public String convertColDataType(String colType, Map<String, String> dataTypeMap) {
        // Any type text that is not a key in the map, including an unrecognised label, becomes
        // "string".
        return dataTypeMap.getOrDefault(colType, "string");
    }

    /**
     * 创建或复用报表项。
     *
     * @param sheetDataList Sheet数据列表
     * @param rowMemberMap 行维成员映射
     * @param colMemberMap 列维成员映射
     * @param modelId 模型ID
     * @return 报表项映射
     */
    public Map<String, DynamicObject> createReportItems(List<DeclareConfigImportRowDto> sheetDataList,
        Map<String, DynamicObject> rowMemberMap, Map<String, DynamicObject> colMemberMap, Long modelId) {
        // Report items are keyed by their combined number; the map spans only this sheet.
        Map<String, DynamicObject> reportItemMap = new HashMap<>(16);

        for (DeclareConfigImportRowDto dto : sheetDataList) {
            String rowNumber = dto.getFinalRowNumber();
            String colNumber = dto.getFinalColNumber();

            // Both final numbers are required because a report item is the crossing of one row and
            // one column.
            if (StringUtils.isEmpty(rowNumber) || StringUtils.isEmpty(colNumber)) {
                continue;
            }

            // Example: final row "A1_3" and final column "C_2" give report item number "A1_3#C_2".
            String reportItemNumber = rowNumber + "#" + colNumber;
            if (reportItemMap.containsKey(reportItemNumber)) {
                continue;
            }

            DynamicObject rowMember = rowMemberMap.get(rowNumber);
            DynamicObject colMember = colMemberMap.get(colNumber);

            // A row or column number missing from its map is logged and skipped rather than
            // failing the whole sheet.
            if (rowMember == null || colMember == null) {
                logger.warn("报表项 [{}] 对应的行维或列维未找到，跳过", reportItemNumber);
                continue;
            }

            DynamicObject reportItem = loadOrCreateReportItem(reportItemNumber, rowMember, colMember, modelId);
            reportItemMap.put(reportItemNumber, reportItem);
        }

        return reportItemMap;
    }

    /**
     * 根据编码查询报表项，不存在则创建。
     *
     * @param number 成员编码
     * @param rowMember 行维成员
     * @param colMember 列维成员
     * @param modelId 模型ID
     * @return 报表项对象
     */
    public DynamicObject loadOrCreateReportItem(String number, DynamicObject rowMember, DynamicObject colMember,
        Long modelId) {
        // The lookup is by number only, as with the members, so an item with this number is reused
        // whatever model it belongs to.
        DynamicObject reportItem = QueryServiceHelper.queryOne("tpo_report_item", "id",
            new QFilter("number", "=", number).toArray());
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        String rowName = rowMember.getString("name");
        String colName = colMember.getString("name");
        // The long name joins the two full names; for example "A1.Row3" and "C.Col2" give
        // "A1.Row3#C.Col2".
        String fullName = rowMember.getString("fullname") + "#" + colMember.getString("fullname");

        String newName = rowName + "#" + colName;

        // 已存在则更新关联字段
        if (reportItem != null) {
            // Unlike the member methods, an existing report item is always rewritten, even for
            // main-table rows. Its name, its row and column links and its long name are all
            // replaced by the current values.
            reportItem = BusinessDataServiceHelper.loadSingle(reportItem.getLong("id"), "tpo_report_item");
            reportItem.set("name", newName);
            reportItem.set("row", rowMember.getLong("id"));
            reportItem.set("col", colMember.getLong("id"));
            reportItem.set("longname", fullName);
            reportItem.set("modifier", currUserId);
            reportItem.set("modifytime", now);
            SaveServiceHelper.save(new DynamicObject[] { reportItem });
            logger.info("更新报表项: {}", number);
            return reportItem;
        }

        // 创建新报表项
        reportItem = new DynamicObject(MetadataServiceHelper.getDataEntityType("tpo_report_item"));

        // Creation mirrors the member records: a new id for both id and masterid, status "C" and
        // enable "1".
        long id = DBUtils.getLongId("t_tpo_report_item");
        reportItem.set("id", id);
        reportItem.set("masterid", id);
        reportItem.set("model", modelId);
        reportItem.set("number", number);
        reportItem.set("name", newName);
        reportItem.set("status", "C");
        reportItem.set("enable", "1");

        // 关联行维和列维
        reportItem.set("row", rowMember.getLong("id"));
        // The row and col fields hold member ids, so both members must already be saved, which the
        // two process methods ensure.
        reportItem.set("col", colMember.getLong("id"));
        reportItem.set("longname", fullName);
        reportItem.set("creator", currUserId);
        reportItem.set("createtime", now);
        reportItem.set("modifier", currUserId);
        reportItem.set("modifytime", now);

        SaveServiceHelper.save(new DynamicObject[] { reportItem });
        logger.info("创建报表项: {}", number);
        return reportItem;
    }

}
