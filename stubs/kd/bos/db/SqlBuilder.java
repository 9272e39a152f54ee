// Stand-in for the host's SqlBuilder: collects SQL text and its parameters, which are bound
// to "?" places in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder() {
    }

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    /** Appends "column IN (?,...)" with the values as parameters; no values matches no row. */
    public SqlBuilder appendIn(String column, Object[] values) {
        return appendIn(column, values == null ? Collections.emptyList() : Arrays.asList(values));
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            sql.append(" (1 = 0) ");
            return this;
        }
        sql.append(' ').append(column).append(" IN (");
        boolean first = true;
        for (Object value : values) {
            sql.append(first ? "?" : ",?");
            params.add(value);
            first = false;
        }
        sql.append(") ");
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + (params.isEmpty() ? "" : " " + params);
    }
}
