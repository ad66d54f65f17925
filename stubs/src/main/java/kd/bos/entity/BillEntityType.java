package kd.bos.entity;

/** Stand-in for the platform's bill entity type (metadata with "bill": true). */
public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
