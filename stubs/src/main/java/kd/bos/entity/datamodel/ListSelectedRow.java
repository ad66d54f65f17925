/*
 * Holds a list row's pk, entry pk and status as given.
 */
package kd.bos.entity.datamodel;

/** Stand-in for the platform's selected list row. */
public class ListSelectedRow {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String billStatus;

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String billStatus) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.billStatus = billStatus;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
