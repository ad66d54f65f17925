package kd.macc.sca.algox.alloc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the manufacturing-fee allocation engine: for each manufacturing-fee bill
 * (cad_mfgfeebill) of the org and cost account that has no allocation row yet, it writes one row
 * to the allocation entity it is given (sca_mfgfeealloc, cad_mfgfeeallocco: org, costaccount,
 * srcbill, allocdate) and returns how many rows it wrote.
 */
public class MfgFeeAllocHelper {

    public static int toAlloc(String allocEntity, Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        Set<Long> allocated = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(allocEntity, "srcbill", filter.toArray())) {
            allocated.add(row.getLong("srcbill"));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Object billId : QueryServiceHelper.queryPrimaryKeys("cad_mfgfeebill", filter.toArray(), "id", -1)) {
            if (allocated.contains(DynamicObject.toLong(billId))) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(allocEntity);
            row.set("org", orgId);
            row.set("costaccount", costAccountId);
            row.set("srcbill", billId);
            row.set("allocdate", TimeServiceHelper.now());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows.size();
    }
}
