/*
 * Looks up a common filter column by field name; no match gives null.
 */
package kd.bos.form.events;

import kd.bos.filter.FilterColumn;

/** Stand-in for the platform's filter panel init arguments. */
public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        this.event = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return event.getCommonFilterColumns().stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }
}
