package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Lookups of the material-range roll-up: the factories an accounting org works for, and the
 * simulated cost type of a factory with its rule plan and expansion rules. A null or 0 result
 * means "not set".
 */
public class MaterialRangeCalcHelper {

    /**
     * The orgs of view delegateViewType delegated to the given orgs of view orgViewType, e.g. the
     * factories ("04") of an accounting org ("10"). Each org is listed once.
     * @param orgIds 组织
     * @param orgViewType 组织职能类型
     * @param delegateViewType 受托组织职能类型
     * @return 受托组织id
     */
    public static List<Long> getDelegatedOrgIdListByOrgId(List<Long> orgIds, String orgViewType, String delegateViewType) {
        List<Long> delegatedOrgIds = new ArrayList<>(10);
        for (Long orgId : orgIds) {
            for (Long delegatedOrgId : OrgUnitServiceHelper.getAllToOrg(orgViewType, delegateViewType, orgId, false)) {
                if (!delegatedOrgIds.contains(delegatedOrgId)) {
                    delegatedOrgIds.add(delegatedOrgId);
                }
            }
        }
        return delegatedOrgIds;
    }

    /**
     * The factory's simulated cost type: the first simulated cost type (cad_costtype) of the
     * factory, or null.
     */
    public static Long getMockCostTypeByProduceOrgId(Long produceOrgId) {
        QFilter filter = new QFilter("org", "=", produceOrgId);
        filter.and("simulate", "=", Boolean.TRUE);
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "id", filter.toArray());
        return costType == null ? null : costType.getLong("id");
    }

    /**
     * 获取成本类型的核算规则方案
     */
    public static Long getRulePlanIdByCostType(Long costTypeId) {
        return getCostTypeRef(costTypeId, "calcruleplan");
    }

    /**
     * 获取成本类型的BOM展开规则
     */
    public static Long getBoomRuleIdByCostType(Long costTypeId) {
        return getCostTypeRef(costTypeId, "bomrule");
    }

    /**
     * 获取成本类型的工艺路线展开规则
     */
    public static Long getRouteRuleSettingIdByCostType(Long costTypeId) {
        return getCostTypeRef(costTypeId, "routerule");
    }

    /**
     * The id a reference field of the cost type holds: 0 when the field is empty, null when the
     * cost type does not exist.
     */
    private static Long getCostTypeRef(Long costTypeId, String field) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", field + ".id " + field, new QFilter[]{new QFilter("id", "=", costTypeId)});
        return costType == null ? null : costType.getLong(field);
    }
}
