package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Stand-in for the platform's save service: writes whole rows (new ones get an id). */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            DataStore.save(rows[i]);
            ids[i] = rows[i].getPkValue();
        }
        return ids;
    }

    public static void update(DynamicObject row) {
        DataStore.save(row);
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }
}
