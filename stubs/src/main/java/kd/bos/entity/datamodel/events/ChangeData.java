/*
 * One changed cell: its row index, old value and new value.
 */
package kd.bos.entity.datamodel.events;

/** Stand-in for the platform's changed value of a field. */
public class ChangeData {
    private int rowIndex;
    private Object oldValue;
    private Object newValue;

    public ChangeData(int rowIndex, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
