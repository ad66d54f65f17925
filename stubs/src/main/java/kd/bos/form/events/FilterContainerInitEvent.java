/*
 * Holds the common filter column list as it was passed in.
 */
package kd.bos.form.events;

import java.util.List;
import kd.bos.filter.FilterColumn;

/** Stand-in for the platform's filter panel init event. */
public class FilterContainerInitEvent {
    private List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
