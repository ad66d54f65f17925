package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Stand-in for the platform's data entity utilities: a copy of a row with copies of its entry rows. */
public final class OrmUtils {

    private OrmUtils() {
    }

    /** A copy of every property of the row, ids kept (its caller passes false for both flags); entries hold copied rows. */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(dataEntity.getDynamicObjectType());
        for (String name : dataEntity.getDynamicObjectType().getProperties().keySet()) {
            Object value = dataEntity.getRaw(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(row -> rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue)));
            } else {
                copy.put(name, value);
            }
        }
        return copy;
    }
}
