package kd.macc.sca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads what an actual cost reduction run left behind.
 */
public class FactCostReductTaskHelper {

    /**
     * The product materials reduced under the calculation report (its sca_reductreport rows).
     */
    public static Set<Long> getPrdSetByCalcReportId(long calcReportId) {
        Set<Long> materials = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("sca_reductreport", "entryentity.material material",
                new QFilter("id", "=", calcReportId).toArray())) {
            materials.add(row.getLong("material"));
        }
        return materials;
    }

    /**
     * The cost account with its policy currency under "currency", null for an unknown account or
     * one without a policy currency.
     */
    public static DynamicObject getCurrency(long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calpolicy.currency currency",
                new QFilter("id", "=", costAccountId).toArray());
        return costAccount == null || costAccount.getLong("currency") == 0L ? null : costAccount;
    }
}
