package kd.macc.cad.common.helper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.util.ReflectionUtils;

/** Stand-in for the cost app's filter panel helper: the values chosen in a column, and dropping a field from a search. */
public class ClickEventHelper {

    /** The values chosen in the column (its commonFilters entry of the column's field), null when none. */
    @SuppressWarnings("unchecked")
    public static Object getSelectValue(Class<?> type, CommonFilterColumn column) {
        Field field = ReflectionUtils.findField(type, "commonFilters");
        field.setAccessible(true);
        try {
            return ((Map<String, List<Object>>) field.get(column)).get(column.getFieldName());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes the field's entries from the search's custom filters. */
    public static void deleteCustomFilter(FilterContainerSearchClickArgs args, String fieldName) {
        List<Map<String, List<Object>>> customFilter = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customFilter != null) {
            customFilter.removeIf(filter -> fieldName.equals(String.valueOf(filter.get("FieldName").get(0))));
        }
    }
}
