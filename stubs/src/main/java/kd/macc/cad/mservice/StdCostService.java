package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the cost app's standard cost service: it rolls up the waiting tracking-number
 * calculation logs (sca_salorderstdcalclog, status "01") of the orgs given, setting each to "02"
 * (rolled up) when it names a material and to "03" (failed) when it does not, and returns the ids
 * of the logs it rolled up.
 */
public class StdCostService {

    public List<Long> doCalc(Set<Long> orgIds, Object param) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("status", "=", "01");
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog", "id,material,status", filter.toArray());
        List<Long> ids = new ArrayList<>(logs.length);
        for (DynamicObject log : logs) {
            log.set("status", log.getLong("material.id") != 0L ? "02" : "03");
            ids.add(log.getLong("id"));
        }
        SaveServiceHelper.save(logs);
        return ids;
    }
}
