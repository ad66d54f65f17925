package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.FilterContainerSearchClickArgs;

/** Stand-in for the cost app's filter utilities. */
public class CadUtils {

    /** The ids chosen for the field in the search's custom filters (the org is not read). */
    public static List<Long> getMultiCostCentersByFilterName(FilterContainerSearchClickArgs args, String fieldName, long orgId) {
        List<Long> ids = new ArrayList<>();
        List<Map<String, List<Object>>> customFilter = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customFilter == null) {
            return ids;
        }
        for (Map<String, List<Object>> filter : customFilter) {
            if (fieldName.equals(String.valueOf(filter.get("FieldName").get(0))) && filter.get("Value") != null) {
                filter.get("Value").stream().filter(v -> v != null && !"".equals(v.toString())).forEach(v -> ids.add(Long.valueOf(v.toString())));
            }
        }
        return ids;
    }
}
