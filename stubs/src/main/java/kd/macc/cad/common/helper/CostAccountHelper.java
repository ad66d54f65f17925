package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's cost-account helper: an org's cost account and the multi-factory flag of cost accounts. */
public class CostAccountHelper {

    /** The org's first enabled cost account, or 0 when it has none. */
    public static Long getCostAccountByAccoutOrg(long orgId, String appnum) {
        DynamicObjectCollection accounts = StartCostHelper.getCostAccounts(orgId, true, appnum);
        return accounts.isEmpty() ? 0L : accounts.get(0).getLong("id");
    }

    /** The cost account's enablemultifactory flag. */
    public static boolean isEnableMulFactory(long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "enablemultifactory", new QFilter("id", "=", costAccountId).toArray());
        return account != null && account.getBoolean("enablemultifactory");
    }

    /** True when any enabled cost account of the org has the flag. */
    public static boolean isOrgEnableMulFactory(long orgId, String appnum) {
        return StartCostHelper.getCostAccounts(orgId, true, appnum).stream().anyMatch(a -> isEnableMulFactory(a.getLong("id")));
    }
}
