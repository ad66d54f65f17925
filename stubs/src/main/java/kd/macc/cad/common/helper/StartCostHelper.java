package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's cost-account start helper: the cost accounts (cal_bd_costaccount) of an accounting org. */
public class StartCostHelper {

    /** The org's cost accounts (id, number, name), only the enabled ones when asked. */
    public static DynamicObjectCollection getCostAccounts(Long orgId, boolean enabled, String appnum) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        if (enabled) {
            filter.and("enable", "=", true);
        }
        return QueryServiceHelper.query("cal_bd_costaccount", "id, number, name", filter.toArray(), "number");
    }
}
