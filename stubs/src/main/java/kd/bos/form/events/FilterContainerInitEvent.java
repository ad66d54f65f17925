package kd.bos.form.events;

import java.util.List;
import kd.bos.filter.FilterColumn;

/** Stand-in for the platform's filter panel init event. */
public class FilterContainerInitEvent {
    private List<FilterColumn> commonFilterColumns;
    private Object source;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        this.source = source;
        this.commonFilterColumns = commonFilterColumns;
    }

    public Object getSource() {
        return source;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
