package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's data entity as a validator sees it: the row. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The row's billno, or null when its entity has none. */
    public String getBillNo() {
        return dataEntity.getDataEntityType().getProperty("billno") == null ? null : dataEntity.getString("billno");
    }
}
