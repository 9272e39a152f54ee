// Stand-in for the host's FilterBuilder: only what the project calls, written from its callers.
// Builds, from a FilterCondition's rows, the QFilter they mean on the entity and its text. The
// compare types are the stand-in's own small catalogue (COMPARE_TYPES: id -> compare word and
// caption), the ids the project's filter dialog sorts its columns by.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    /** Compare type id -> {compare word of QFilter, caption}. */
    public static final Map<String, String[]> COMPARE_TYPES = new LinkedHashMap<>();

    static {
        COMPARE_TYPES.put("17", new String[]{"=", "等于"});
        COMPARE_TYPES.put("34", new String[]{"!=", "不等于"});
        COMPARE_TYPES.put("58", new String[]{"like", "包含"});
        COMPARE_TYPES.put("59", new String[]{"not like", "不包含"});
        COMPARE_TYPES.put("60", new String[]{"like%", "开始于"});
        COMPARE_TYPES.put("67", new String[]{"in", "在列表中"});
        COMPARE_TYPES.put("83", new String[]{"not in", "不在列表中"});
        COMPARE_TYPES.put("105", new String[]{"=", "是"});
        COMPARE_TYPES.put("106", new String[]{"!=", "不是"});
    }

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private UserService userService;
    private TimeService timeService;
    private QFilter qFilter;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    /** Builds the filter of the condition's rows, joined in order by their logic. */
    public void buildFilter(boolean flag) {
        QFilter all = null;
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            String[] compare = COMPARE_TYPES.get(row.getCompareType());
            if (compare == null) {
                throw new IllegalArgumentException("unknown compare type " + row.getCompareType());
            }
            List<String> values = row.getValue() == null ? new ArrayList<String>() : row.getValue();
            QFilter f = toQFilter(row.getFieldName(), compare[0], values);
            boolean or = "1".equals(row.getLogic());
            if (all == null) {
                all = f;
            } else {
                text.append(or ? " 或者 " : " 并且 ");
                all = or ? all.or(f) : all.and(f);
            }
            text.append(caption(row.getFieldName())).append(' ').append(compare[1]).append(' ')
                    .append(String.join(",", values));
        }
        qFilter = all;
        filterObject = new FilterObject(text.toString());
    }

    private static QFilter toQFilter(String field, String compare, List<String> values) {
        Object first = values.isEmpty() ? null : values.get(0);
        switch (compare) {
            case "in":
            case "not in":
                return new QFilter(field, compare, values);
            case "like":
                return new QFilter(field, "like", "%" + first + "%");
            case "not like":
                return new QFilter(field, "not like", "%" + first + "%");
            case "like%":
                return new QFilter(field, "like", first + "%");
            default:
                return new QFilter(field, compare, first);
        }
    }

    /** A field's caption; a dotted field ("ref.field") takes the caption of its filter column, through its references. */
    private String caption(String field) {
        IDataEntityProperty p = entityType == null ? null : entityType.findProperty(field);
        if (p == null && entityType != null) {
            for (Map<String, Object> column : new EntityTypeUtil().getFilterColumns(entityType)) {
                if (field.equals(column.get("fieldName"))) {
                    return (String) column.get("fieldCaption");
                }
            }
        }
        return p == null || p.getDisplayName() == null ? field : p.getDisplayName().getLocaleValue();
    }

    /** The built filter's text (the description the user reads). */
    public FilterObject getFilterObject() {
        if (filterObject == null) {
            throw new IllegalStateException("FilterBuilder.getFilterObject before buildFilter");
        }
        return filterObject;
    }

    /** The built filter; null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
