package kd.bos.form.field.events;

import java.util.List;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's event before a filter panel field's choice list opens. */
public class BeforeFilterF7SelectEvent {
    private String fieldName;
    private List<QFilter> qfilters;
    private Object source;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, List<QFilter> qfilters) {
        this.source = source;
        this.fieldName = fieldName;
        this.qfilters = qfilters;
    }

    public Object getSource() {
        return source;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
