package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's period helper: current periods from cal_sysctrlentity and periods of bd_period. */
public class PeriodHelper {

    /** The current period of a cost account, or null when it has none. */
    public static DynamicObject getCurrentPeriod(long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter("entry.costaccount", "=", costAccountId).toArray());
        if (row == null || row.getLong("currentperiod") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(row.getLong("currentperiod"), "bd_period");
    }

    /** The period of the same period type that ends last before the given one begins, or null. */
    public static DynamicObject getPreviousPeriod(Object periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        if (period == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype.id"));
        filter.and("enddate", "<", period.getDate("begindate"));
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id, begindate, enddate", filter.toArray(), "enddate desc");
        return periods.length == 0 ? null : periods[0];
    }
}
