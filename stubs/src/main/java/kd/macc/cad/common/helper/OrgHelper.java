package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's org helper: multi-factory flag, cost centers and production orgs of an accounting org. */
public class OrgHelper {

    /** The org's enablemultifactory flag. */
    public static boolean isOrgEnableMultiFactory(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "enablemultifactory", new QFilter("id", "=", orgId).toArray());
        return org != null && org.getBoolean("enablemultifactory");
    }

    /** The cost centers whose accounting org is the org. */
    public static List<Long> getCostCentersByOrg(Long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", new QFilter("accountorg", "=", orgId).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The production orgs that the org's audited cost-center/production-org maps of the app name. */
    public static List<Long> getProOrgsByOrgEntity(Long orgId, String entity, String appnum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appnum).and("billstatus", "=", "C");
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "manuorg", filter.toArray())) {
            if (!ids.contains(row.getLong("manuorg"))) {
                ids.add(row.getLong("manuorg"));
            }
        }
        return ids;
    }
}
