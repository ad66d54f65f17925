package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's query service: flat rows of an entity and its entries, by alias. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> fields = DataStore.parseFields(select);
        List<Map<String, DynamicObject>> rows = DataStore.select(type, DataStore.paths(fields), filters, orderBy);
        if (top >= 0 && rows.size() > top) {
            rows = rows.subList(0, top);
        }
        return DataStore.project(type, rows, fields);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    /**
     * The algoKey argument is ignored here, and the rows are first built in full by query and then
     * copied into memory.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = DataStore.parseFields(select);
        Field[] metaFields = new Field[fields.size()];
        for (int i = 0; i < metaFields.length; i++) {
            // Each column's type is left null here, whereas the platform's data set gives every
            // field its data type.
            metaFields[i] = new Field(fields.get(i)[1], null);
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : query(entity, select, filters, orderBy, top)) {
            Object[] values = new Object[metaFields.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(metaFields[i].getName());
            }
            data.add(values);
        }
        return new MemDataSet(new RowMeta(metaFields), data);
    }

    public static boolean exists(String entity, Object id) {
        return exists(entity, new QFilter("id", "=", id).toArray());
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(EntityMetadataCache.getDataEntityType(entity), filters, null).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, Object orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy == null ? null : orderBy.toString(), top)) {
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }
}
