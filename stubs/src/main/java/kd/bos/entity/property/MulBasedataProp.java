package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's multi-select base data field: a collection whose rows each hold one
 * reference, fbasedataid, to a row of the base entity.
 */
public class MulBasedataProp extends EntryProp {

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public DynamicObjectType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }

    /** The entity the rows refer to. */
    public String getBaseEntityId() {
        return ((BasedataProp) getItemType().getProperty("fbasedataid")).getBaseEntityId();
    }

    public void setBaseEntityId(String baseEntityId) {
        ((BasedataProp) getItemType().getProperty("fbasedataid")).setBaseEntityId(baseEntityId);
    }
}
