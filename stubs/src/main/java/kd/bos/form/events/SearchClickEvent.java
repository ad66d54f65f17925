/*
 * Holds the nested filter value map as it was passed in.
 */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

/** Stand-in for the platform's filter panel search event. */
public class SearchClickEvent {
    private Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
