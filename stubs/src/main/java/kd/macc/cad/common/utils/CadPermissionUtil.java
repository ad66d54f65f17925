package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Stand-in for the cost app's permission check of a user on an entity's permission item for a list of orgs. */
public class CadPermissionUtil {

    /**
     * True when the user has the item on every org of orgIds ("[1, 2]" or "1,2") if checkAll,
     * otherwise on at least one of them.
     */
    public static boolean check(long userId, String orgIds, boolean checkAll, String appId, String entity, String permItem) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItem);
        if (perm.hasAllOrgPerm()) {
            return true;
        }
        List<Long> orgs = new ArrayList<>();
        for (String id : orgIds.replace("[", "").replace("]", "").split(",")) {
            if (!id.trim().isEmpty()) {
                orgs.add(Long.valueOf(id.trim()));
            }
        }
        if (orgs.isEmpty()) {
            return false;
        }
        return checkAll ? perm.getHasPermOrgs().containsAll(orgs) : orgs.stream().anyMatch(perm.getHasPermOrgs()::contains);
    }
}
