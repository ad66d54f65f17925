package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's data import: rows of an entity as an import template gives them (a
 * reference as {"id": ...}, {"number": ...} or {"billno": ...}) pass the entity's import plug-ins
 * ("importplugins": [class, ...] in its metadata), any of which may reject a row; the rows left
 * are saved through the save operation, and the plug-ins are then given the pks saved.
 */
public class ImportDataHelper {

    /** Imports the rows; returns the import log. */
    public static List<String> importData(String entity, JSONArray rows) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<IImportPlugin> plugins = OperationServiceHelper.newInstances(type.getMetadata().getJSONArray("importplugins"));
        List<ImportLogger.ImportLog> logs = new ArrayList<>();
        List<DynamicObject> accepted = new ArrayList<>();
        for (Object row : rows) {
            Map<String, Object> data = (JSONObject) row;
            if (plugins.stream().allMatch(p -> p.beforeImportData(data, new HashMap<>(), logs))) {
                DynamicObject obj = new DynamicObject(type);
                Runner.fill(obj, resolve(type, (JSONObject) row));
                accepted.add(obj);
            }
        }
        OperationResult saved = OperationServiceHelper.executeOperate("save", entity, accepted.toArray(new DynamicObject[0]), OperateOption.create());
        saved.getMessages().forEach(m -> logs.add(new ImportLogger.ImportLog(m)));
        plugins.forEach(p -> p.afterImportData(saved.getSuccessPkIds(), logs));
        List<String> messages = new ArrayList<>();
        messages.add("imported " + saved.getSuccessPkIds().size() + " of " + rows.size());
        logs.forEach(log -> messages.add(log.getMessage()));
        return messages;
    }

    /** The row with each reference turned into the id of the row it names. */
    private static JSONObject resolve(DynamicObjectType type, JSONObject data) {
        JSONObject row = new JSONObject(true);
        for (Map.Entry<String, Object> field : data.entrySet()) {
            IDataEntityProperty p = type.getProperty(field.getKey());
            Object v = field.getValue();
            if (p instanceof EntryProp) {
                JSONArray entries = new JSONArray();
                for (Object sub : (JSONArray) v) {
                    entries.add(resolve(((EntryProp) p).getDynamicCollectionItemPropertyType(), (JSONObject) sub));
                }
                v = entries;
            } else if (p instanceof BasedataProp && v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                String key = Stream.of("id", "number", "billno").filter(ref::containsKey).findFirst().orElse("id");
                DynamicObject found = QueryServiceHelper.queryOne(((BasedataProp) p).getBaseEntityId(), "id", new QFilter(key, "=", ref.get(key)).toArray());
                v = found == null ? null : found.get("id");
            }
            row.put(field.getKey(), v);
        }
        return row;
    }
}
