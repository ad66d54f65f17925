package kd.bos.filter;

/** Stand-in for the platform's filter panel column: the field it filters. */
public class FilterColumn {
    protected final String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
