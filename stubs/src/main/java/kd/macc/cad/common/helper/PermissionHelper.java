package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's permission helper: a user's permission item of an entity by org (perm_userperm; org 0 = every org). */
public class PermissionHelper {

    /** Whether the user has the item in the org. */
    public static boolean checkOrgPermission(long userId, long orgId, String entity, String permItem) {
        List<Long> orgs = getUserPermOrgs(userId, entity, permItem);
        return orgs == null || orgs.contains(orgId);
    }

    /** The orgs where the user has the item; null when it is granted for every org. */
    public static List<Long> getUserPermOrgs(Long userId, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("entity", "=", entity).and("permitem", "=", permItem);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org", filter.toArray())) {
            if (row.getLong("org") == 0L) {
                return null;
            }
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }
}
