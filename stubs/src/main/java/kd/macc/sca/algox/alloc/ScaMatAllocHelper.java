package kd.macc.sca.algox.alloc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.output.AllocResult;

/**
 * Stand-in for the material allocation engine: for each cost-account parameter (org,
 * costaccountId, ...) it writes one sca_matalloc row (org, costaccount, srcbill, allocdate) for
 * each material-use collection (sca_matusecollect) of the org that has none yet for that cost
 * account, and reports the number of rows written as the String reason "successQty".
 */
public class ScaMatAllocHelper {

    public static AllocResult toAlloc(List<Map<String, Object>> costAccountParams, Object option) {
        int count = 0;
        for (Map<String, Object> param : costAccountParams) {
            Object orgId = param.get("org");
            Object costAccountId = param.get("costaccountId");
            QFilter allocFilter = new QFilter("org", "=", orgId);
            allocFilter.and("costaccount", "=", costAccountId);
            Set<Long> allocated = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("sca_matalloc", "srcbill", allocFilter.toArray())) {
                allocated.add(row.getLong("srcbill"));
            }
            List<DynamicObject> rows = new ArrayList<>();
            for (Object billId : QueryServiceHelper.queryPrimaryKeys("sca_matusecollect", new QFilter("org", "=", orgId).toArray(), "id", -1)) {
                if (allocated.contains(DynamicObject.toLong(billId))) {
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
                row.set("org", orgId);
                row.set("costaccount", costAccountId);
                row.set("srcbill", billId);
                row.set("allocdate", TimeServiceHelper.now());
                rows.add(row);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            count += rows.size();
        }
        AllocResult result = new AllocResult();
        result.getReasonMap().put("successQty", String.valueOf(count));
        return result;
    }
}
