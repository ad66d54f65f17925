package kd.bos.form.events;

import java.util.List;
import java.util.Map;

/** Stand-in for the platform's filter panel search arguments: the filter just changed and all of them. */
public class FilterContainerSearchClickArgs {
    private final Map<String, List<Object>> currentCommonFilter;
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Map<String, List<Object>> currentCommonFilter, SearchClickEvent searchClickEvent) {
        this.currentCommonFilter = currentCommonFilter;
        this.searchClickEvent = searchClickEvent;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
