package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;

/**
 * Stand-in for the platform's metadata cache. Each entity is described by the classpath
 * resource metadata/&lt;name&gt;.json: {"bill": true?, "table": "t_..."?, "fields": {field: type}},
 * where a type is text, long, int, decimal, date or bool, the id of the entity a reference
 * field points to, "mul:" and an entity id for a multi-select reference (rows holding
 * fbasedataid), or an object holding the fields of an entry. "mulcombos": {field: {value:
 * name}} makes header text fields multi-select combos with those items; "numberpk": true makes
 * the entity's rows known by their number (DynamicObject); "ops" and
 * "importplugins" bind plug-ins (see OperationServiceHelper, ImportDataHelper).
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return CACHE.computeIfAbsent(name, EntityMetadataCache::read);
    }

    public static MainEntityType getSubDataEntityType(String name, List<String> properties) {
        return getDataEntityType(name);
    }

    /** True when the entity has a metadata file. */
    public static boolean exists(String name) {
        return CACHE.containsKey(name) || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + name + ".json") != null;
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + name);
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            MainEntityType type = json.getBooleanValue("bill") ? new BillEntityType(name) : new MainEntityType(name);
            type.setMetadata(json);
            if (json.containsKey("table")) {
                type.setTableName(json.getString("table"));
            }
            addFields(type, json.getJSONObject("fields"));
            JSONObject combos = json.getJSONObject("mulcombos");
            for (String field : combos == null ? Set.<String>of() : combos.keySet()) {
                List<ValueMapItem> items = new ArrayList<>();
                for (Map.Entry<String, Object> item : combos.getJSONObject(field).entrySet()) {
                    items.add(new ValueMapItem(item.getKey(), new LocaleString(item.getValue().toString())));
                }
                type.addProperty(new MulComboProp(field, items));
            }
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object spec = field.getValue();
            if (spec instanceof JSONObject) {
                DynamicObjectType item = new DynamicObjectType(key);
                item.setTableName(type.getTableName() + "_" + key);
                type.addProperty(new EntryProp(key, item));
                addFields(item, (JSONObject) spec);
            } else if (spec.toString().startsWith("mul:")) {
                DynamicObjectType item = new DynamicObjectType(key);
                item.setTableName(type.getTableName() + "_" + key);
                item.addProperty(new BasedataProp("fbasedataid", spec.toString().substring(4)));
                type.addProperty(new MulBasedataProp(key, item));
            } else if (DynamicProperty.isValueType(spec.toString())) {
                type.addProperty(new DynamicProperty(key, spec.toString()));
            } else {
                type.addProperty(new BasedataProp(key, spec.toString()));
            }
        }
    }
}
