package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Stand-in for the cost app's import helper: the production orgs and cost centers a user may import for. */
public class ImportServiceHelper {

    /** The org's production orgs on which the current user has a permission on the entity (perm_userperm; org 0 = all). */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entity, String appnum) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("entity", "=", entity).and(new QFilter("app", "=", "").or("app", "=", appnum));
        Set<Long> permOrgs = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org", filter.toArray())) {
            permOrgs.add(row.getLong("org"));
        }
        List<Long> result = new ArrayList<>();
        for (Long manuOrg : OrgHelper.getProOrgsByOrgEntity(accOrgId, entity, appnum)) {
            if (permOrgs.contains(0L) || permOrgs.contains(manuOrg)) {
                result.add(manuOrg);
            }
        }
        return result;
    }

    /** The cost centers of those orgs on which the user has the permission item of the entity. */
    public static Set<Long> getDyDataRuleCostCenter(long userId, String appnum, String entity, String permItem, List<Long> orgIds) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appnum, entity, permItem);
        Set<Long> result = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            if (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(orgId)) {
                result.addAll(OrgHelper.getCostCentersByOrg(orgId));
            }
        }
        return result;
    }
}
