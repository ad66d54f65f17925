package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Stand-in for the cost app's org helper: multi-factory flag, cost centers and production orgs of an accounting org, and the accounting orgs (function "10") a user may work in. */
public class OrgHelper {

    /** The org's enablemultifactory flag. */
    public static boolean isOrgEnableMultiFactory(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "enablemultifactory", new QFilter("id", "=", orgId).toArray());
        return org != null && org.getBoolean("enablemultifactory");
    }

    /** Those of the cost centers that an audited cost-center/production-org map of the org and app names. */
    public static Set<Long> getCenterManuOrgByIds(long orgId, Set<Long> costCenterIds, String appnum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appnum).and("billstatus", "=", "C").and("entryentity.costcenter", "in", costCenterIds);
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter costcenter", filter.toArray())) {
            ids.add(row.getLong("costcenter"));
        }
        return ids;
    }

    /** The enabled basic production cost centers (duty 4) whose accounting org is the org. */
    public static List<Long> getCostCentersByOrg(Long orgId) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("accountorg", "=", orgId).and("orgduty", "=", 4L).and("enable", "=", true);
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The production orgs that the org's audited cost-center/production-org maps of the app, in force now, name. */
    public static List<Long> getProOrgsByOrgEntity(Long orgId, String entity, String appnum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appnum).and("billstatus", "=", "C").and("effectdate", "<=", new Date()).and("expdate", ">", new Date());
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "manuorg", filter.toArray())) {
            if (!ids.contains(row.getLong("manuorg"))) {
                ids.add(row.getLong("manuorg"));
            }
        }
        return ids;
    }

    /** The accounting orgs where the current user has any permission on the entity in the app (perm_userperm; org 0 = every org). */
    public static List<Long> getHasPermAccountOrgIds(String entity, String appnum) {
        List<Long> orgIds = getPermOrgs(RequestContext.get().getCurrUserId(), entity, appnum);
        return orgIds.contains(0L) ? OrgUnitServiceHelper.getAllOrg("10") : OrgUnitServiceHelper.filterOrgDuty(orgIds, "10");
    }

    /** The orgs of the user's permissions on the entity in the app or in every app (perm_userperm rows; org 0 = every org). */
    static List<Long> getPermOrgs(long userId, String entity, String appnum) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("entity", "=", entity).and(new QFilter("app", "=", "").or("app", "=", appnum));
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org", filter.toArray())) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }

    /** The accounting orgs where the current user has the permission item of the entity. */
    public static List<Long> getHasPermAccountOrgIdsByPermItem(String entity, String appnum, String permItem) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appnum, entity, permItem);
        return perm.hasAllOrgPerm() ? OrgUnitServiceHelper.getAllOrg("10") : OrgUnitServiceHelper.filterOrgDuty(perm.getHasPermOrgs(), "10");
    }

    /** getHasPermAccountOrgIds as options (name, id), by org number. */
    public static List<ComboItem> getAccountOrg(String entity, String appnum) {
        return getOrgItems(getHasPermAccountOrgIds(entity, appnum));
    }

    /** getHasPermAccountOrgIdsByPermItem as options (name, id), by org number. */
    public static List<ComboItem> getOrgComboItems(String entity, String permItem, String appnum) {
        return getOrgItems(getHasPermAccountOrgIdsByPermItem(entity, appnum, permItem));
    }

    /** The org's first enabled cost account, 0 when it has none. */
    public static long getCostAccountByOrg(long orgId, String appnum) {
        return CostAccountHelper.getCostAccountByAccoutOrg(orgId, appnum);
    }

    static List<ComboItem> getOrgItems(List<Long> orgIds) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, name", new QFilter("id", "in", orgIds).toArray(), "number")) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }
}
