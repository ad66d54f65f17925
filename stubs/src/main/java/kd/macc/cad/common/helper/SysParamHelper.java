package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's parameter helper: the cost parameters of an org (cad_sysparam). */
public class SysParamHelper {

    /** Whether the org enables per-org effect control of the entity in the app. */
    public static boolean getEnableEffectByOrg(Long orgId, String appnum, String entity) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("appnum", "=", appnum).and("entity", "=", entity).and("enableeffect", "=", true);
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }

    /** The cost parameter of the cost center: its own row, else the org's row (cost center 0); null when neither has one. */
    public static String getScaSysParamAddType(String orgId, String costCenterId, String key, String appnum) {
        QFilter filter = new QFilter("accountorg", "=", Long.valueOf(orgId));
        filter.and("appnum", "=", appnum).and(new QFilter("costcenter", "=", Long.valueOf(costCenterId)).or("costcenter", "=", 0L));
        String value = null;
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "costcenter, " + key, filter.toArray())) {
            if (row.getLong("costcenter") != 0L || value == null) {
                value = row.getString(key);
            }
        }
        return value;
    }

    /** The org's cost centers whose cost parameter has the value. */
    public static List<Object> getSysParamCostCenter(String orgId, String key, String value, String appnum) {
        List<Object> costCenterIds = new ArrayList<>();
        for (Long costCenterId : OrgHelper.getCostCentersByOrg(Long.valueOf(orgId))) {
            if (value.equals(getScaSysParamAddType(orgId, String.valueOf(costCenterId), key, appnum))) {
                costCenterIds.add(costCenterId);
            }
        }
        return costCenterIds;
    }
}
