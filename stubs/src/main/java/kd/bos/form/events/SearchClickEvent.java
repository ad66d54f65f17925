package kd.bos.form.events;

import java.util.List;
import java.util.Map;

/** Stand-in for the platform's filter panel search event. */
public class SearchClickEvent {
    private Map<String, List<Map<String, List<Object>>>> filterValues;
    private Object source;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.source = source;
        this.filterValues = filterValues;
    }

    public Object getSource() {
        return source;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
