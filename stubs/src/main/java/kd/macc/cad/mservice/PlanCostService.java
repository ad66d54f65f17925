package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the cost app's plan cost service: it calculates the plan cost of each org given,
 * writing one successful plan cost calculation log (sca_plancostcalclog, status "02") per org, and
 * answers {status: whether any org was calculated, count: the logs written}.
 */
public class PlanCostService {

    public Map<String, Object> autoCalc(Set<Long> orgIds) {
        List<DynamicObject> logs = new ArrayList<>();
        for (Long orgId : orgIds) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("sca_plancostcalclog");
            log.set("org", orgId);
            log.set("status", "02");
            log.set("calcdate", TimeServiceHelper.now());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        Map<String, Object> result = new HashMap<>();
        result.put("status", !logs.isEmpty());
        result.put("count", logs.size());
        return result;
    }
}
