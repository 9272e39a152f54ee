// Stand-in for the host's DB: raw SQL on the host's one in-memory H2 database (host.H2, created
// from schema.sql), parameters bound to "?" in order, and new ids from host.IdSequence.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import host.H2;
import host.IdSequence;
import kd.bos.algo.DataSet;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DB {
    private DB() {
    }

    /** A new long id (the table name only says what the id is for). */
    public static long genLongId(String tableName) {
        return IdSequence.next();
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    /**
     * The route is not used here: every statement runs on the one shared H2 connection, whatever
     * database the route names. Holding that connection's monitor keeps concurrent callers from
     * interleaving statements on it.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            Connection c = H2.connection();
            synchronized (c) {
                try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw failure(sql, e);
        }
    }

    /** The query's rows as a DataSet (column names as the database gives them; rows match them in any case). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(route, sql, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnLabel(i));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(columns, rows);
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    /** Runs an insert, update or delete; returns the rows changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        try {
            Connection c = H2.connection();
            synchronized (c) {
                try (PreparedStatement ps = prepare(c, sql, params)) {
                    return ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /** Runs any one statement without parameters. */
    public static boolean execute(DBRoute route, String sql) {
        try {
            Connection c = H2.connection();
            synchronized (c) {
                try (Statement st = c.createStatement()) {
                    return st.execute(strip(sql));
                }
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(strip(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }

    /** One statement: a trailing ";" is dropped. */
    private static String strip(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    private static KDException failure(String sql, Exception e) {
        return new KDException(e, BosErrorCode.bOS, "SQL failed: " + e.getMessage() + " -- " + sql);
    }
}
