package kd.bos.dataentity.metadata;

/** Stand-in for the platform's entity property: one field of an entity type. */
public interface IDataEntityProperty {
    String getName();
}
