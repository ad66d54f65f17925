package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** Stand-in for the platform's main entity type, read from metadata/&lt;name&gt;.json. */
public class MainEntityType extends DynamicObjectType {
    private JSONObject metadata = new JSONObject();

    public MainEntityType(String name) {
        super(name);
        setTableName("t_" + name);
    }

    /** The entity's metadata file as read (forms, plug-ins, operations). */
    public JSONObject getMetadata() {
        return metadata;
    }

    void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    /** Every field of the entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties().values()) {
            fields.putIfAbsent(p.getName(), p);
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), fields);
            }
        }
    }

    public IDataEntityProperty findProperty(String name) {
        return getFields().get(name);
    }
}
