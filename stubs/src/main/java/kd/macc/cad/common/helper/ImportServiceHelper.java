package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.utils.CadBgParamUtils;

/** Stand-in for the cost app's import helper: the production orgs and cost centers a user may import for, and the collection configs (cad_collconfig) imports follow. */
public class ImportServiceHelper {

    /** The org's production orgs on which the current user has a permission on the entity (perm_userperm; org 0 = all). */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entity, String appnum) {
        List<Long> permOrgs = OrgHelper.getPermOrgs(RequestContext.get().getCurrUserId(), entity, appnum);
        List<Long> result = new ArrayList<>();
        for (Long manuOrg : OrgHelper.getProOrgsByOrgEntity(accOrgId, entity, appnum)) {
            if (permOrgs.contains(0L) || permOrgs.contains(manuOrg)) {
                result.add(manuOrg);
            }
        }
        return result;
    }

    /** The same for the app the entity belongs to (the prefix of its id). */
    public static List<Long> getUserHasPermProOrgsByAccOrg(long accOrgId, String entity) {
        return getUserHasPermProOrgsByAccOrg(accOrgId, entity, entity.substring(0, entity.indexOf('_')));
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

    /** getUserHasPermProOrgsByAccOrg as options (name, id). */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrgId, String entity, String appnum) {
        return OrgHelper.getOrgItems(getUserHasPermProOrgsByAccOrg(accOrgId, entity, appnum));
    }

    /** Those of the cost centers (any whole number type) that belong to an org where the user has a permission on the entity (perm_userperm; org 0 = all). */
    public static List<Long> getCostCenterByDataRule(long userId, List<Long> orgIds, Set<Long> costCenterIds, String entity, String appnum) {
        List<Long> permOrgs = OrgHelper.getPermOrgs(userId, entity, appnum);
        List<Long> result = new ArrayList<>();
        for (Long orgId : orgIds) {
            if (permOrgs.contains(0L) || permOrgs.contains(orgId)) {
                OrgHelper.getCostCentersByOrg(orgId).stream().filter(id -> ((Set<?>) costCenterIds).stream().anyMatch(c -> ((Number) c).longValue() == id)).forEach(result::add);
            }
        }
        return result;
    }

    /** Whether imports follow collection configs: the background parameter collConfigScheme. */
    public static boolean isStartCollConfigScheme() {
        return Boolean.parseBoolean(CadBgParamUtils.getCadBgParamForString("collConfigScheme", "false"));
    }

    /** The collection configs of the org, entity and app for the dimensions (any cost account when none is given). */
    public static List<DynamicObject> getCollConfigs(long orgId, Object costAccountId, Set<Long> calDimensionIds, String entity, String appnum) {
        return CommonCollConfigService.getCollConfigs(orgId, costAccountId == null ? 0L : Long.parseLong(costAccountId.toString()), calDimensionIds, entity, appnum);
    }

    /** Opens the list of the collection configs of the bills' orgs for the entity. */
    public static void seachConfig(Object[] billIds, String entity, IFormView view) {
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "org", new QFilter("id", "in", billIds).toArray())) {
            orgIds.add(row.getLong("org"));
        }
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("cad_collconfig");
        list.getListFilterParameter().setFilter(new QFilter("org", "in", orgIds).and("entity", "=", entity));
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(list);
    }
}
