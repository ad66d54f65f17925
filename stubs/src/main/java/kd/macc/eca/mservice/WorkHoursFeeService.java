package kd.macc.eca.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the eca app's work-hours fee service: it makes one staged work-hours fee bill
 * (eca_workhoursfee, billstatus "A") for each cost center given that has none yet in the org,
 * cost account and period, and answers {"successQty": bills made}.
 */
public class WorkHoursFeeService {

    public Map<String, String> importWorkHoursFee(Long orgId, Long costAccountId, long periodId, List<Long> costCenterIds, String appnum, Object param) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId).and("period", "=", periodId);
        List<Long> imported = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query("eca_workhoursfee", "costcenter", filter.toArray())) {
            imported.add(bill.getLong("costcenter"));
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (Long costCenterId : costCenterIds) {
            if (imported.contains(costCenterId)) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eca_workhoursfee");
            bill.set("org", orgId);
            bill.set("costaccount", costAccountId);
            bill.set("period", periodId);
            bill.set("costcenter", costCenterId);
            bill.set("billstatus", "A");
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        Map<String, String> result = new HashMap<>();
        result.put("successQty", String.valueOf(bills.size()));
        return result;
    }
}
