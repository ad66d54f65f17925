package kd.bos.entity.list.column;

/** Stand-in for the platform's list column of a drawn cell. */
public class ColumnDesc {
    private String fieldKey;

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
