// Stand-in for the host's ResultSetHandler: turns a query's result set into the caller's value.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
