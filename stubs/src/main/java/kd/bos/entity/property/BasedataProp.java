package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/** Stand-in for the platform's reference (base data) field: stores the id of a row of another entity. */
public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "ref");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setComplexType(MainEntityType type) {
        this.baseEntityId = type.getName();
    }

    @Override
    public String getColumn() {
        return "f" + name + "id";
    }
}
