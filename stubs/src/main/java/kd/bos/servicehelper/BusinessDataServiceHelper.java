package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's data service: whole rows of an entity with their entries. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    /**
     * The select argument is ignored here and every property of each matching row is loaded,
     * whereas the platform loads only the properties named in select.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return DataStore.find(EntityMetadataCache.getDataEntityType(entity), filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = DataStore.loadById(type.getName(), id);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        return DataStore.loadById(entity, id);
    }

    public static DynamicObject loadSingle(Object id, String entity, String select) {
        // The select argument is ignored here as well, so the whole row comes back.
        return DataStore.loadById(entity, id);
    }

    public static DynamicObject loadSingle(Object id, DynamicObjectType type) {
        return DataStore.loadById(type.getName(), id);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] rows = load(entity, select, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * This stub keeps no cache: each call reads the store again, unlike the platform, which serves
     * the row from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        return loadSingle(id, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(ids, EntityMetadataCache.getDataEntityType(entity))) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, null, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }
}
