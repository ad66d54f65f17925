package kd.bos.form.field.events;

import java.util.List;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's event before a filter panel field's choice list opens. */
public class BeforeFilterF7SelectEvent {
    private String fieldName;
    private List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(String fieldName, List<QFilter> qfilters) {
        this.fieldName = fieldName;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
