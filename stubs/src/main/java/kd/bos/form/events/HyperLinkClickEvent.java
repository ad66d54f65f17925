package kd.bos.form.events;

/** Stand-in for the platform's hyperlink click on a grid cell. */
public class HyperLinkClickEvent {
    private String fieldName;
    private int rowIndex;

    public HyperLinkClickEvent(String fieldName, int rowIndex) {
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
