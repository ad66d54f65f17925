package kd.macc.sca.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * The material use collection of an app and the cost centers whose collections are entered by
 * hand.
 */
public class MatUseHelper {

    /**
     * sca_matusecollect for the app sca, aca_matusecollect for any other.
     * @param appId 应用
     * @return 材料耗用归集实体
     */
    public static String getEntity(String appId) {
        return "sca".equals(appId) ? "sca_matusecollect" : "aca_matusecollect";
    }

    /**
     * A bos_costcenter filter for the org's cost centers whose cost parameter (the field named,
     * from the cost center's own cad_sysparam row, else the org's row with cost center 0) is
     * manual entry.
     * @param orgId 核算组织
     * @param paramKey 成本参数字段
     * @param appId 应用
     * @return 成本中心过滤条件
     */
    public static QFilter getCostCenterQFilter(String orgId, String paramKey, String appId) {
        QFilter paramFilter = new QFilter("accountorg", "=", Long.valueOf(orgId));
        paramFilter.and("appnum", "=", appId);
        Map<Long, String> ways = new HashMap<>(16);
        for (DynamicObject param : QueryServiceHelper.query("cad_sysparam", "costcenter, " + paramKey, paramFilter.toArray())) {
            ways.put(param.getLong("costcenter"), param.getString(paramKey));
        }
        List<Long> costCenterIds = OrgHelper.getCostCentersByOrg(Long.valueOf(orgId));
        costCenterIds.removeIf(id -> !SysParamEnum.MANUALENTER.getValue().equals(ways.getOrDefault(id, ways.get(0L))));
        return new QFilter("id", "in", costCenterIds);
    }
}
