/*
 * Decides whether cost centers may be calculated by component list, using the status "C" cost
 * object rules of an accounting organization. isAllowAssemblyByOrgCc checks one cost center: it
 * looks for that center's own rule, falls back to the organization-wide rule stored with cost
 * center 0, and returns a localized message or null. getAllowAssemblyCC applies the rules to all
 * enabled cost centers from getCostCentersByOrg and returns the ids whose effective biz type is
 * BIZ_TYPE_RO.
 */
package kd.macc.sca.business.wipallocstd;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class WipAllocStdService {

    private static Log logger = LogFactory.getLog(WipAllocStdService.class);

    /**
     * Biz type a rule must carry to allow component-list calculation; it is compared with equals,
     * so case matters.
     */
    private static final String BIZ_TYPE_RO = "RO";
    /**
     * The only sub-element type that isAllowAssemblyByOrgCc accepts.
     */
    private static final String SUB_E_T_MAT = "001";


    /**
     * 是否允许按组件清单计算
     * @return 若允许返回null,否则返回提示信息
     */
    public static String isAllowAssemblyByOrgCc(long orgId, long costCenterId , String costCenterName, String subEleType) {
        // 获取核算组织-成本中心的成本核算对象规则
        QFilter orgQf = new QFilter("accountorg", QCP.equals, orgId);
        QFilter costCenterQf = new QFilter("costcenter", QCP.equals, costCenterId);
        QFilter billStatusQf = new QFilter("status", QCP.equals, "C");
        // The specific rule for this cost center is tried first, and only biztype is read because
        // nothing else is needed below.
        DynamicObject costObjRule = QueryServiceHelper.queryOne("cad_costobjectrule", "biztype", new QFilter[]{orgQf, costCenterQf, billStatusQf});
        if (null == costObjRule) {
            if(logger.isDebugEnabled()){
                logger.debug("根据核算组织成本中心未获取到成本核算对象规则，使用核算组织获取成本核算对象规则");
            }
            // Falls back to the organization-wide rule, stored with cost center 0, while the
            // organization and status filters are reused unchanged.
            costCenterQf = new QFilter("costcenter", QCP.equals, 0L);
            costObjRule = QueryServiceHelper.queryOne("cad_costobjectrule", "biztype", new QFilter[]{orgQf, costCenterQf, billStatusQf});
        }
        if (null == costObjRule) {
            return ResManager.loadKDString("未获取到核算组织-成本中心成本核算对象规则。", "WipAllocStdService_0", "macc-sca-form");
        }
        String bizType = costObjRule.getString("biztype");

        // The checks run in a fixed order: a missing rule is reported first and the biz type is
        // checked last, so an empty subEleType under a non-RO rule yields the empty-type message.
        if (CadEmptyUtils.isEmpty(subEleType)) {
            return ResManager.loadKDString("成本子要素类型为空。", "WipAllocStdService_1", "macc-sca-form");
        }
        if (!SUB_E_T_MAT.equals(subEleType)) {
            return ResManager.loadKDString("成本子要素类型不为物料。", "WipAllocStdService_2", "macc-sca-form");
        }
        // The rule's biz type matters only once both sub-element checks pass, and costCenterName
        // is used only in this message.
        if (!BIZ_TYPE_RO.equals(bizType)) {
            return String.format(ResManager.loadKDString("成本中心“%s”对应的成本核算对象规则未应用“工单成本”计算方法，不能设置“按组件清单计算”。", "WipAllocStdService_5", "macc-sca-form"), costCenterName);
        }
        // Null means calculation by component list is allowed.
        return null;
    }

    /**
     * 根据核算组织获取允许按组件清单计算的成本中心
     * @return RO的成本中心
     */
    public static Set<Long> getAllowAssemblyCC(long orgId) {
        // Candidate pool of enabled cost centers; when it is empty, that empty set is returned
        // without querying any rules.
        Set<Long> costCentersByOrg = getCostCentersByOrg(orgId);
        if (costCentersByOrg.isEmpty()) return costCentersByOrg;
        // The result is kept apart from costCentersByOrg, which serves as the pool a unified RO
        // rule draws from.
        Set<Long> roCostCenters = Sets.newHashSetWithExpectedSize(16);
        QFilter orgQf = new QFilter("accountorg", QCP.equals, orgId);
        QFilter billStatusQf = new QFilter("status", QCP.equals, "C");
        // Specific and unified rules come back together in query order, and that order decides the
        // outcome.
        DynamicObjectCollection objRuleCol = QueryServiceHelper.query("cad_costobjectrule", "costcenter,biztype",
                new QFilter[]{orgQf, billStatusQf});
        // 规则为空
        if (objRuleCol.isEmpty()) return Collections.emptySet();
        // The unified RO rule adds whichever cost centers remain at the moment it is reached. A
        // specific non-RO rule seen later still removes that center from the result.
        for (DynamicObject objRule : objRuleCol) {
            // Example: centers {A, B, C} with rules [B non-RO, unified RO] remove B from the pool,
            // and then the unified rule adds A and C, giving {A, C}.
            long costCenter = objRule.getLong("costcenter");
            String bizType = objRule.getString("biztype");
            // 有具体规则的成本中心
            if (!CadEmptyUtils.isEmpty(costCenter)) {
                if (bizType.equals(BIZ_TYPE_RO)) {
                    // A specific RO rule adds its center even when that center is not among the
                    // enabled centers from getCostCentersByOrg.
                    roCostCenters.add(costCenter);
                } else {
                    // Removing the center from both sets stops a later unified RO rule from adding
                    // it again. It also drops the center if an earlier unified rule already added
                    // it.
                    costCentersByOrg.remove(costCenter);
                    roCostCenters.remove(costCenter);
                }
            }else {
                // costCenter==0 为统一规则
                if (!bizType.equals(BIZ_TYPE_RO)) {
                    // 统一规则不是RO，则清空成本中心
                    costCentersByOrg.clear();
                } else {
                    // 统一规则是RO，则剩余成本中心都允许
                    roCostCenters.addAll(costCentersByOrg);
                }
            }
        }
        // A unified non-RO rule only empties the pool, so centers already added by earlier RO
        // rules stay in the result.
        return roCostCenters;
    }

    /**
     * 根据核算组织获取成本中心
     * @param orgId 核算组织id
     * @return 成本中心集合
     */
    private static Set<Long> getCostCentersByOrg(long orgId) {
        QFilter orgQf = new QFilter("accountorg", QCP.equals, orgId);
        QFilter statusQf = new QFilter("status", QCP.equals, "C");
        QFilter enableQf = new QFilter("enable", QCP.equals, true);
        // Only enabled cost centers of the organization with status C count.
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{orgQf, statusQf, enableQf});
        // The immutable empty set is returned by getAllowAssemblyCC as is and is never changed
        // there.
        if (costCenters.isEmpty()) return Collections.emptySet();
        // Ids are collected into a set, so duplicate rows collapse.
        return costCenters.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }
}
