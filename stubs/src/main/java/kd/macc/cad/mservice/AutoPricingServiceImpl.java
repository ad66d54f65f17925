package kd.macc.cad.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for the cost app's price-list auto pricing service: stamps the org's price-list rows and counts them per org. */
public class AutoPricingServiceImpl {

    public Map<String, Object> execute(String entity, List<Long> orgIds, List<Long> costAccountIds, long executor, Object param, String appnum, Object extParam) {
        Map<String, Object> result = new HashMap<>();
        int count = 0;
        try {
            Date now = TimeServiceHelper.now();
            for (Long orgId : orgIds) {
                DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id, pricedate", new QFilter("org", "=", orgId).toArray());
                for (DynamicObject row : rows) {
                    row.set("pricedate", now);
                }
                SaveServiceHelper.save(rows);
                result.put(String.valueOf(orgId), rows.length);
                count += rows.length;
            }
            result.put("status", true);
        } catch (RuntimeException e) {
            for (Long orgId : orgIds) {
                result.putIfAbsent(String.valueOf(orgId), 0);
            }
            result.put("status", false);
            result.put("errMsg", String.valueOf(e.getMessage()));
        }
        result.put("count", count);
        return result;
    }
}
