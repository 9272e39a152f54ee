// Stand-in for the host's DataSet: only what the project calls, written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Rows with named columns, read once through a cursor (iterator() and hasNext()/next() share
 * it); copy() gives a fresh cursor over the same rows. Built from query rows
 * (QueryServiceHelper.queryDataSet) or from SQL results (DB).
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.rows = rows;
    }

    /** The column names. */
    public List<String> getColumns() {
        return columns;
    }

    /** The rows not yet read; the cursor moves past them. */
    List<Object[]> drain() {
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return rest;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(columns, rows.get(cursor++));
    }

    /** True when no rows are left to read. */
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** The rows not yet read, with a cursor of their own. */
    public DataSet copy() {
        return new DataSet(columns, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    /** The rows not yet read that match the filter text (as QFilter.toString() writes it); reads them all. */
    public DataSet filter(String expression) {
        QFilter f = QFilter.fromSerializedString(expression);
        List<Object[]> kept = new ArrayList<>();
        while (hasNext()) {
            Object[] values = rows.get(cursor++);
            DynamicObject probe = new DynamicObject();
            for (int i = 0; i < columns.size(); i++) {
                probe.set(columns.get(i), values[i]);
            }
            if (Query.matches(f, probe, null)) {
                kept.add(values);
            }
        }
        return new DataSet(columns, kept);
    }

    /** An inner join with another DataSet: give the keys with on(), the columns with select(), then finish(). */
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
