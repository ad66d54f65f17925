package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's simple field: a name and a value type
 * (text, long, int, decimal, date, bool).
 */
public class DynamicProperty implements IDataEntityProperty {
    protected final String name;
    protected final String type;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public static boolean isValueType(String type) {
        return java.util.Arrays.asList("text", "long", "int", "decimal", "date", "bool").contains(type);
    }

    /** The column that stores this field. */
    public String getColumn() {
        return "f" + name;
    }

    /** The value a new row holds. */
    public Object getDefaultValue() {
        switch (type) {
            case "text": return "";
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "bool": return Boolean.FALSE;
            default: return null;
        }
    }
}
