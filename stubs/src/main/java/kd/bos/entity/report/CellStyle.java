package kd.bos.entity.report;

/** Stand-in for the platform's grid cell style. */
public class CellStyle {
    private String fieldKey;
    private String foreColor;
    private int row;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setRow(int row) {
        this.row = row;
    }

    @Override
    public String toString() {
        return fieldKey + "@" + row + ":" + foreColor;
    }
}
