package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the platform's data entity: the values of one row of an entity (or entry).
 * A reference field holds the id or the row it points to; get returns the row (loaded from its
 * entity), "&lt;field&gt;_id" its id (set through it too). Dotted paths ("org.name",
 * "costobject.id") walk references.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type == null) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties().values()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType()));
            } else if (p instanceof DynamicProperty) {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
        if (type.getParent() != null) {
            values.put("seq", 0);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * The index here counts over the stored names in insertion order, which can include seq and
     * names added by put. The platform counts over the entity type's properties instead.
     */
    public Object get(int index) {
        return get(values.keySet().toArray(new String[0])[index]);
    }

    public Object get(String path) {
        if ("id".equals(path) && isKnownByNumber()) {
            return values.get("number");
        }
        if (values.containsKey(path)) {
            Object value = values.get(path);
            IDataEntityProperty p = type == null ? null : type.getProperty(path);
            if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                long id = toLong(value);
                DynamicObject ref = id == 0L ? null : DataStore.loadById(((BasedataProp) p).getBaseEntityId(), id);
                if (ref != null) {
                    values.put(path, ref);
                }
                return ref;
            }
            return value;
        }
        if (path.endsWith("_id") && type != null && type.getProperty(path.substring(0, path.length() - 3)) instanceof BasedataProp) {
            return refId(path.substring(0, path.length() - 3));
        }
        int dot = path.indexOf('.');
        if (dot > 0 && values.containsKey(path.substring(0, dot))) {
            String head = path.substring(0, dot);
            String rest = path.substring(dot + 1);
            if ("id".equals(rest) && type != null && type.getProperty(head) instanceof BasedataProp) {
                return refId(head);
            }
            Object value = get(head);
            return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
        }
        throw new IllegalArgumentException("entity " + (type == null ? "?" : type.getName()) + " has no property " + path);
    }

    /** A row of an entity whose metadata says "numberpk" (the platform's entity objects) is known by its number: its id reads as that. */
    private boolean isKnownByNumber() {
        return type instanceof MainEntityType && ((MainEntityType) type).getMetadata().getBooleanValue("numberpk");
    }

    private Long refId(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : toLong(value);
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && type != null && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            values.put(name.substring(0, name.length() - 3), value);
            return;
        }
        if (type != null && !values.containsKey(name) && type.getProperty(name) == null && !"seq".equals(name)) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        values.put(name, value);
    }

    /** Puts a value without checking the type: the rows a query returns. */
    public void put(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null ? null : new LocaleString(v.toString());
    }

    /** The stored value as is: a reference field gives its id or row unloaded. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            shown.put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return shown.toString();
    }
}
