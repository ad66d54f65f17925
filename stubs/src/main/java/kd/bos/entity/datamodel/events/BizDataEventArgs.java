package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's new data event: a plug-in may hand in the new data. */
public class BizDataEventArgs {
    private DynamicObject dataEntity;

    public BizDataEventArgs(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
