package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the cost app's collection config service: the enabled collection configs
 * (cad_collconfig) of an org, target entity and app for the calculation dimensions given, of the
 * cost account when one is given (0 = any).
 */
public class CommonCollConfigService {

    public static List<DynamicObject> getCollConfigs(long orgId, long costAccountId, Set<Long> calDimensionIds, String entity, String appnum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("entity", "=", entity).and("appnum", "=", appnum).and("enable", "=", true).and("caldimension", "in", calDimensionIds);
        if (costAccountId != 0L) {
            filter.and(new QFilter("costaccount", "=", costAccountId).or("costaccount", "=", 0L));
        }
        List<DynamicObject> configs = new ArrayList<>();
        for (DynamicObject config : BusinessDataServiceHelper.load("cad_collconfig", "id,org,costaccount,caldimension,entity,appnum,costdriver", filter.toArray())) {
            configs.add(config);
        }
        return configs;
    }
}
