package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the cost app's custom cost driver import: for each cost driver of the org's
 * enabled collection configs of the entity (cad_collconfig) and each cost center given, it adds
 * an unaffected bill (effectstatus "A") of the org and cost account unless one is there already;
 * the production orgs and the progress id are not read. Returns {type, msg}.
 */
public class DiyCostDriverServiceHelper {

    public static Map<String, String> importDiyCostDriver(long orgId, long costAccountId, List<Long> costCenterIds, List<Long> manuOrgIds,
            String appnum, String progressId, String entity) {
        QFilter configFilter = new QFilter("org", "=", orgId);
        configFilter.and("entity", "=", entity).and("appnum", "=", appnum).and("enable", "=", true);
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject config : QueryServiceHelper.query("cad_collconfig", "costdriver", configFilter.toArray())) {
            for (Long costCenterId : costCenterIds) {
                QFilter exists = new QFilter("org", "=", orgId);
                exists.and("costaccount", "=", costAccountId).and("costcenter", "=", costCenterId).and("costdriver", "=", config.getLong("costdriver"))
                        .and("appnum", "=", appnum).and("effectstatus", "=", "A");
                if (QueryServiceHelper.exists(entity, exists.toArray())) {
                    continue;
                }
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
                bill.set("org", orgId);
                bill.set("costaccount", costAccountId);
                bill.set("costcenter", costCenterId);
                bill.set("costdriver", config.getLong("costdriver"));
                bill.set("appnum", appnum);
                bill.set("effectstatus", "A");
                bills.add(bill);
            }
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        Map<String, String> result = new HashMap<>(2);
        result.put("type", "success");
        result.put("msg", String.format(ResManager.loadKDString("导入成功%s张。", "DiyCostDriverServiceHelper_0", "macc-cad-business"), bills.size()));
        return result;
    }
}
