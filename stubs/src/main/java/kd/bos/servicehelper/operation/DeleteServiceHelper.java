package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's delete service: removes rows with their entries. */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : DataStore.find(type, filters, null)) {
            ids.add(row.getPkValue());
        }
        DataStore.delete(type, ids);
        return ids.size();
    }

    public static void delete(DynamicObjectType type, Object[] ids) {
        DataStore.delete(type, Arrays.asList(ids));
    }
}
