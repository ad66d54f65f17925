package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's cost-object helper: the material rows cost objects refer to, and the cost object rules (cad_costobjectrule) of cost centers. */
public class CostObjectHelper {

    /** The bd_material row of the id, or null. */
    public static DynamicObject getMaterialById(long materialId) {
        return materialId == 0L ? null : BusinessDataServiceHelper.loadSingle(materialId, "bd_material");
    }

    /** The org's audited cost object rules of those cost centers or of the whole org, by cost center id ("0" for the org's). */
    public static Map<String, DynamicObject> getCostObjectRulesMap(long orgId, List<Long> costCenterIds) {
        List<Long> costCenters = new ArrayList<>(costCenterIds);
        costCenters.add(0L);
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("status", "=", "C").and("costcenter", "in", costCenters);
        Map<String, DynamicObject> rules = new HashMap<>(16);
        for (DynamicObject rule : QueryServiceHelper.query("cad_costobjectrule", "id, costcenter, caldimension", filter.toArray())) {
            rules.put(rule.getString("costcenter"), rule);
        }
        return rules;
    }

    /** The calculation dimensions of the rules the cost centers (any whole number type) follow: their own, else the org's. */
    public static Set<Long> getCalDimensionIds(long orgId, List<Long> costCenterIds, Map<String, DynamicObject> rules) {
        Set<Long> dimensions = new HashSet<>();
        for (Object costCenterId : (List<?>) costCenterIds) {
            DynamicObject rule = rules.getOrDefault(String.valueOf(costCenterId), rules.get("0"));
            if (rule != null) {
                dimensions.add(rule.getLong("caldimension"));
            }
        }
        return dimensions;
    }
}
