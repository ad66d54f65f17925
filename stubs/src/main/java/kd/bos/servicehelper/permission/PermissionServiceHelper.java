package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's permission service. Permissions are rows of perm_userperm:
 * user, org (0 = every org), app ("" = every app), entity and permission item.
 */
public class PermissionServiceHelper {

    private static QFilter[] filter(long userId, String appId, String entity, String permItem) {
        QFilter f = new QFilter("user", "=", userId);
        f.and("entity", "=", entity).and("permitem", "=", permItem);
        f.and(new QFilter("app", "=", "").or("app", "=", appId == null ? "" : appId));
        return f.toArray();
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entity, String permItem) {
        return QueryServiceHelper.exists("perm_userperm", filter(userId, appId, entity, permItem));
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org", filter(userId, appId, entity, permItem))) {
            all |= row.getLong("org") == 0L;
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(all, orgs);
    }
}
