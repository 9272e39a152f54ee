// Stand-in for the host's EntityTypeUtil: only what the project calls, written from its callers.
// The filter columns of an entity, from the stand-in's metadata: one column per plain field
// (entry fields as "entry.field"), and per reference field one column for the reference itself
// ("basedata", values are ids) plus one per plain field of the referenced entity ("ref.number"...;
// an entity without metadata offers number and name). Each column offers the compare types of the
// stand-in's catalogue (FilterBuilder.COMPARE_TYPES) that suit its type.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {
    private static final List<String> TEXT = Arrays.asList("17", "34", "58", "59", "60", "67", "83");
    private static final List<String> COMBO = Arrays.asList("17", "34", "67", "83", "105", "106");
    private static final List<String> VALUE = Arrays.asList("17", "34");
    private static final List<String> CHECK = Arrays.asList("105", "106");

    /** The filter columns: maps with fieldName, fieldCaption, type and compareTypes (a mutable list). */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, entityType, "", "");
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String path, String captionPath) {
        for (IDataEntityProperty p : type.getProperties()) {
            String name = path + p.getName();
            String caption = captionPath + caption(p);
            if ("id".equals(p.getName()) || "seq".equals(p.getName()) || p instanceof MulBasedataProp) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                addColumns(columns, ((DynamicCollectionProperty) p).getItemType(), name + ".", caption + ".");
            } else if (p instanceof BasedataProp) {
                columns.add(column(name, caption, "basedata", TEXT));
                DynamicObjectType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                boolean any = false;
                for (IDataEntityProperty q : ref.getProperties()) {
                    if (!"id".equals(q.getName()) && !(q instanceof DynamicCollectionProperty) && !(q instanceof BasedataProp)) {
                        columns.add(column(name + "." + q.getName(), caption + "." + caption(q), "basedata", TEXT));
                        any = true;
                    }
                }
                if (!any) {
                    columns.add(column(name + ".number", caption + ".编码", "basedata", TEXT));
                    columns.add(column(name + ".name", caption + ".名称", "basedata", TEXT));
                }
            } else {
                Class<?> t = p instanceof DynamicProperty ? ((DynamicProperty) p).getPropertyType() : String.class;
                if (p instanceof ComboProp) {
                    columns.add(column(name, caption, "combo", COMBO));
                } else if (t == Boolean.class) {
                    columns.add(column(name, caption, "checkbox", CHECK));
                } else if (t == Date.class) {
                    columns.add(column(name, caption, "date", VALUE));
                } else if (t == Long.class || t == Integer.class || t == BigDecimal.class) {
                    columns.add(column(name, caption, "number", VALUE));
                } else {
                    columns.add(column(name, caption, "text", TEXT));
                }
            }
        }
    }

    private static String caption(IDataEntityProperty p) {
        return p.getDisplayName() == null || p.getDisplayName().getLocaleValue() == null ? p.getName()
                : p.getDisplayName().getLocaleValue();
    }

    private static Map<String, Object> column(String name, String caption, String type, List<String> compareIds) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", name);
        column.put("fieldCaption", caption);
        column.put("type", type);
        List<CompareTypeDto> compareTypes = new ArrayList<>();
        for (String id : compareIds) {
            compareTypes.add(new CompareTypeDto(id));
        }
        column.put("compareTypes", compareTypes);
        return column;
    }
}
