// Stand-in for the base module's DBUtils: only what the project calls, written from its callers.
// New long ids come from the host's id sequence (DB.genLongId); raw SQL runs through the host's DB on
// the route given, each result row as a map of column label (upper case) → value, in order.
package kd.taxc.bdtaxr.common.util.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBUtils {

    private DBUtils() {
    }

    /** A new long id (the table name says what it is for). */
    public static long getLongId(String tableName) {
        return DB.genLongId(tableName);
    }

    public static List<Map<String, Object>> query(String routeKey, String sql) {
        return DB.query(DBRoute.of(routeKey), sql, (ResultSet rs) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
