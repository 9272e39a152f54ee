// Stand-in for the host's JoinDataSet: the join builder DataSet.join returns, as its callers use it.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import host.Query;

/** An inner join of two DataSets on equal key columns (each on() adds a pair). */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] select;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    /** Joins where the left column equals the right column (numbers and numeric text by value). */
    public JoinDataSet on(String leftColumn, String rightColumn) {
        keys.add(new String[] {leftColumn, rightColumn});
        return this;
    }

    /** The columns of the result, each taken from the left DataSet if it has it, else the right. */
    public JoinDataSet select(String[] columns) {
        this.select = columns.clone();
        return this;
    }

    /** Reads both sides (their cursors end) and gives the joined rows. */
    public DataSet finish() {
        List<String> lc = left.getColumns();
        List<String> rc = right.getColumns();
        List<Object[]> lrows = left.drain();
        List<Object[]> rrows = right.drain();
        List<String> outColumns = new ArrayList<>();
        if (select != null) {
            for (String s : select) {
                outColumns.add(s);
            }
        } else {
            outColumns.addAll(lc);
            outColumns.addAll(rc);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : lrows) {
            for (Object[] r : rrows) {
                boolean match = true;
                for (String[] k : keys) {
                    Object a = l[index(lc, k[0])];
                    Object b = r[index(rc, k[1])];
                    if (a == null || b == null || !Query.equal(a, b)) {
                        match = false;
                        break;
                    }
                }
                if (!match) {
                    continue;
                }
                Object[] row = new Object[outColumns.size()];
                for (int i = 0; i < row.length; i++) {
                    String c = outColumns.get(i);
                    int li = lc.indexOf(c);
                    row[i] = li >= 0 ? l[li] : r[index(rc, c)];
                }
                out.add(row);
            }
        }
        return new DataSet(outColumns, out);
    }

    private static int index(List<String> columns, String name) {
        int i = columns.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no column " + name + " in " + columns);
        }
        return i;
    }
}
