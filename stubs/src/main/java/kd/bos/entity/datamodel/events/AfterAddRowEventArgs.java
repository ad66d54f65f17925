package kd.bos.entity.datamodel.events;

/** Stand-in for the platform's event after entry rows were added. */
public class AfterAddRowEventArgs {
    private String entryKey;
    private int rowIndex;
    private Object source;

    public AfterAddRowEventArgs(Object source, String entryKey, int rowIndex) {
        this.source = source;
        this.entryKey = entryKey;
        this.rowIndex = rowIndex;
    }

    public Object getSource() {
        return source;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
