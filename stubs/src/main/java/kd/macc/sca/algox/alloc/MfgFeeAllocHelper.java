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
        return alloc("cad_mfgfeebill", filter, allocEntity, orgId, costAccountId);
    }

    /**
     * Writes one row of the allocation entity (org, costaccount, srcbill, allocdate) for each
     * source bill of the filter that has none yet for the org and cost account; returns how many.
     */
    static int alloc(String sourceEntity, QFilter sourceFilter, String allocEntity, Object orgId, Object costAccountId) {
        QFilter allocFilter = new QFilter("org", "=", orgId);
        allocFilter.and("costaccount", "=", costAccountId);
        Set<Long> allocated = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(allocEntity, "srcbill", allocFilter.toArray())) {
            allocated.add(row.getLong("srcbill"));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Object billId : QueryServiceHelper.queryPrimaryKeys(sourceEntity, sourceFilter.toArray(), "id", -1)) {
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
