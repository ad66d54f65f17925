package kd.bos.form.field.events;

/** Stand-in for the platform's event after a base data field was chosen. */
public class AfterF7SelectEvent {
    private int row;
    private Object source;

    public AfterF7SelectEvent(Object source, int row) {
        this.source = source;
        this.row = row;
    }

    public Object getSource() {
        return source;
    }

    public int getRow() {
        return row;
    }
}
