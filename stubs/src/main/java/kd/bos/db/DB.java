package kd.bos.db;

import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.orm.DataStore;

/** Stand-in for the platform's SQL access: runs the statement on the tables the ORM uses. */
public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /**
     * The route is ignored in this stub and each statement runs on one database, unlike the
     * platform, where the route picks the database.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        DataStore.ensureTablesFor(sql);
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
        }
        DataStore.update(sql, values);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            DataStore.ensureTablesFor(sql);
            counts[i] = DataStore.update(sql, paramsList.get(i));
        }
        return counts;
    }
}
