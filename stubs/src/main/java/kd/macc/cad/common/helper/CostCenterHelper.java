package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's cost center helper: the cost centers of an accounting org, by production org. */
public class CostCenterHelper {

    /**
     * A bos_costcenter filter: the org's enabled cost centers and, when production orgs other than 0 are
     * given, only those an audited cost-center/production-org map of the app (cad_centermanuorg)
     * gives them.
     */
    public static QFilter getCostCenterByMultFactory(long orgId, List<Long> manuOrgIds, String appnum) {
        QFilter filter = new QFilter("accountorg", "=", orgId).and("enable", "=", true);
        Set<Long> manuOrgs = new HashSet<>(manuOrgIds);
        manuOrgs.remove(0L);
        if (!manuOrgs.isEmpty()) {
            QFilter mapFilter = new QFilter("org", "=", orgId);
            mapFilter.and("manuorg", "in", manuOrgs).and("appnum", "=", appnum).and("billstatus", "=", "C");
            Set<Long> costCenterIds = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter costcenter", mapFilter.toArray())) {
                costCenterIds.add(row.getLong("costcenter"));
            }
            filter.and("id", "in", costCenterIds);
        }
        return filter;
    }
}
