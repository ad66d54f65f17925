package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's period helper: current and start periods from cal_sysctrlentity and periods of bd_period. */
public class PeriodHelper {

    /** The current period of a cost account, or null when it has none. */
    public static DynamicObject getCurrentPeriod(long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter("entry.costaccount", "=", costAccountId).toArray());
        if (row == null || row.getLong("currentperiod") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(row.getLong("currentperiod"), "bd_period");
    }

    /** The start period of a cost account, or null when it has none. */
    public static DynamicObject getStartPeriod(long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.startperiod startperiod", new QFilter("entry.costaccount", "=", costAccountId).toArray());
        return row == null || row.getLong("startperiod") == 0L ? null : BusinessDataServiceHelper.loadSingle(row.getLong("startperiod"), "bd_period");
    }

    /** The sign of a - b in time: periods compare by their begin dates. */
    public static int compare2period(DynamicObject a, DynamicObject b) {
        return Integer.signum(a.getDate("begindate").compareTo(b.getDate("begindate")));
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

    /** The period of the cost account's period type that holds the date, or null. */
    public static DynamicObject getPeriodByDate(Date date, long costAccountId) {
        QFilter filter = StartCostHelper.getPeriodTypeFilter(null, null, costAccountId);
        filter.and("begindate", "<=", date).and("enddate", ">=", date);
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id, name, begindate, enddate", filter.toArray());
        return periods.length == 0 ? null : periods[0];
    }
}
