package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's org service. An org's functions (views: "10" accounting, "04"
 * production, ...) are the comma list bos_org.orgfunctions; delegation between views is
 * bos_org_delegate (org, orgview, delegateorg, delegateview).
 */
public class OrgUnitServiceHelper {

    public static boolean checkOrgFunction(long orgId, String function) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "orgfunctions", new QFilter("id", "=", orgId).toArray());
        return org != null && List.of(org.getString("orgfunctions").split(",")).contains(function);
    }

    public static List<Long> getAllOrg(String function) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null, "id")) {
            if (checkOrgFunction(org.getLong("id"), function)) {
                orgs.add(org.getLong("id"));
            }
        }
        return orgs;
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String function) {
        List<Long> orgs = new ArrayList<>();
        for (Long orgId : orgIds) {
            if (checkOrgFunction(orgId, function)) {
                orgs.add(orgId);
            }
        }
        return orgs;
    }

    /** The orgs of view toView delegated to the org of view fromView, with the org itself when asked. */
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        if (includeSelf) {
            orgs.add(orgId);
        }
        QFilter f = new QFilter("org", "=", orgId).and("orgview", "=", fromView).and("delegateview", "=", toView);
        for (DynamicObject row : QueryServiceHelper.query("bos_org_delegate", "delegateorg", f.toArray(), "delegateorg")) {
            if (!orgs.contains(row.getLong("delegateorg"))) {
                orgs.add(row.getLong("delegateorg"));
            }
        }
        return orgs;
    }
}
