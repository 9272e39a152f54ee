/*
 * Turns stored records into INSERT statements. generateSQL loads each record by primary key and
 * hands it to appendInsert. appendInsert recursively writes the record and then its entry rows,
 * carrying the parent's id down so each child statement names its parent key column. One
 * StringBuilder and one XML map are shared across all records.
 */
package kd.taxc.tpo.common.sql;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 资料迁移：生成已存记录的插入脚本。
 * 主表与分录表各一条 insert（表名、列名取实体元数据），大文本字段的内容移到 xml 文件，脚本中该列为 NULL。
 * 结果："sql" → 脚本；有大文本时 "xml" → 文件名与 xml 内容（HashMap&lt;String, StringWriter&gt;）。
 */
public class MalTransInner {

    // 主表、分录、子分录的主键列
    private static final String[] ID_COLUMNS = {"fid", "fentryid", "fdetailid"};

    private MalTransInner() {
    }

    /**
     * 生成实体记录的插入脚本
     * @param entityNumber 实体编码
     * @param pks 记录主键
     */
    public static Map<String, Object> generateSQL(String entityNumber, String[] pks) {
        StringBuilder sql = new StringBuilder();
        HashMap<String, StringWriter> xml = new HashMap<>();
        // Keys with no stored record are skipped silently, so the script can hold fewer records
        // than pks.
        for (String pk : pks) {
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (dataEntity != null) {
                appendInsert(sql, xml, dataEntity, 0, null);
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        // The value under sql is the StringBuilder itself, not a String, and xml is present only
        // when some large text was moved out.
        result.put("sql", sql);
        if (!xml.isEmpty()) {
            result.put("xml", xml);
        }
        return result;
    }

    private static void appendInsert(StringBuilder sql, Map<String, StringWriter> xml, DynamicObject row,
                                     int level, Object parentId) {
        DynamicObjectType type = row.getDynamicObjectType();
        String table = type.getAlias();
        Object id = row.getPkValue();
        // The key column comes from the nesting level. Level 0 uses fid; level 1 uses fentryid
        // with fid = parentId; level 2 uses fdetailid with fentryid = parentId. Deeper levels
        // clamp to the last name.
        String idColumn = ID_COLUMNS[Math.min(level, ID_COLUMNS.length - 1)];
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        columns.add(idColumn);
        values.add(literal(id));
        if (level > 0) {
            columns.add(ID_COLUMNS[Math.min(level - 1, ID_COLUMNS.length - 1)]);
            values.add(literal(parentId));
        }
        List<DynamicCollectionProperty> entries = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            // Entry collections are gathered here and written after the parent's statement, so
            // each parent row precedes its children in the script.
            if (property instanceof DynamicCollectionProperty) {
                entries.add((DynamicCollectionProperty) property);
                continue;
            }
            String column = property.getAlias();
            // The id property is skipped because the key column was already added, and properties
            // without a column alias have no table column.
            if ("id".equals(property.getName()) || StringUtils.isEmpty(column)) {
                continue;
            }
            Object value = row.get(property.getName());
            columns.add(column);
            // A null large text falls through to a plain NULL literal and produces no file. An
            // equal table, column and id would overwrite the map entry.
            if (property instanceof LargeTextProp && value != null) {
                // 大文本移到 xml 文件
                String fileName = String.format("%s_%s_%s.xml", table, column, id);
                xml.put(fileName, toXml(table, column, idColumn, id, value.toString()));
                values.add("NULL");
            } else {
                values.add(literal(value));
            }
        }
        sql.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", columns))
                .append(") VALUES (").append(String.join(", ", values)).append(");\n");
        for (DynamicCollectionProperty entry : entries) {
            DynamicObjectCollection rows = row.getDynamicObjectCollection(entry.getName());
            for (DynamicObject entryRow : rows) {
                // An entry type with no alias is given table_entryName. Because the type object is
                // shared, the alias then stays set for later rows of that type.
                if (StringUtils.isEmpty(entryRow.getDynamicObjectType().getAlias())) {
                    entryRow.getDynamicObjectType().setAlias(table + "_" + entry.getName());
                }
                appendInsert(sql, xml, entryRow, level + 1, id);
            }
        }
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof DynamicObject) {
            return literal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            // Booleans become the quoted '1' or '0', and dates are formatted as yyyy-MM-dd
            // HH:mm:ss before quoting.
            return (Boolean) value ? "'1'" : "'0'";
        }
        if (value instanceof Date) {
            return quote(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
        }
        if (value instanceof LocaleString) {
            return quote(((LocaleString) value).getLocaleValue());
        }
        return quote(value.toString());
    }

    private static String quote(String text) {
        // Single quotes are doubled, so O'Brien becomes 'O''Brien', and a null text becomes NULL.
        return text == null ? "NULL" : "'" + text.replace("'", "''") + "'";
    }

    private static StringWriter toXml(String table, String column, String idColumn, Object id, String text) {
        StringWriter writer = new StringWriter();
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writer.write(String.format("<data table=\"%s\" column=\"%s\" %s=\"%s\"><![CDATA[", table, column, idColumn, id));
        // Any ]]> in the text is split across two CDATA sections, so the content cannot end the
        // section early.
        writer.write(text.replace("]]>", "]]]]><![CDATA[>"));
        writer.write("]]></data>\n");
        return writer;
    }
}
