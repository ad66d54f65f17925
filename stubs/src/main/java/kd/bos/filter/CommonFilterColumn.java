package kd.bos.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboItem;

/**
 * Stand-in for the platform's common filter column: its combo items, default values and the
 * values chosen in the panel (the non-public map commonFilters, field name to values).
 */
public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private List<Object> defaultValues = new ArrayList<>();
    private Map<String, List<Object>> commonFilters = new HashMap<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        this.defaultValues = new ArrayList<>(List.of(value));
    }

    public void setDefaultValues(List<Object> values) {
        this.defaultValues = values;
    }

    /** The panel's choice for this column. */
    public void choose(List<Object> values) {
        commonFilters.put(fieldName, values);
    }

    @Override
    public String toString() {
        return fieldName + " items " + comboItems + " default " + defaultValues;
    }
}
