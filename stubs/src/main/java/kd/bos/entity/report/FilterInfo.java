package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the platform's report filter: named values. */
public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String name, Object value) {
        items.put(name, value);
    }

    /**
     * Stub ignores compareType; the platform's filter keeps it.
     */
    public void addFilterItem(String name, Object value, String compareType) {
        items.put(name, value);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
