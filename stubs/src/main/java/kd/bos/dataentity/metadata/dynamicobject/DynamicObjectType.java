package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the platform's entity type: its name, its fields and, for an entry, the type
 * that holds it. Rows are stored in the table {@link #getTableName()}.
 */
public class DynamicObjectType {
    protected final String name;
    protected final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    protected DynamicObjectType parent;
    protected String tableName;

    public DynamicObjectType(String name) {
        this.name = name;
        this.properties.put("id", new DynamicProperty("id", "long"));
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
        if (property instanceof EntryProp) {
            ((EntryProp) property).getDynamicCollectionItemPropertyType().parent = this;
        }
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** The entry fields of this type. */
    public List<EntryProp> getEntryProps() {
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty p : properties.values()) {
            if (p instanceof EntryProp) {
                entries.add((EntryProp) p);
            }
        }
        return entries;
    }

    /** The entry type of that name at any depth below this type, or null. */
    public DynamicObjectType findEntryType(String entryName) {
        for (EntryProp entry : getEntryProps()) {
            DynamicObjectType item = entry.getDynamicCollectionItemPropertyType();
            if (entry.getName().equals(entryName)) {
                return item;
            }
            DynamicObjectType found = item.findEntryType(entryName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
