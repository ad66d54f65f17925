package kd.bos.form.events;

/** Stand-in for the platform's hyperlink click on a grid cell. */
public class HyperLinkClickEvent {
    private String fieldName;
    private int rowIndex;
    private Object source;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        this.source = source;
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public Object getSource() {
        return source;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
