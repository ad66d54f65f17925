package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's plan fee allocation helper: the start periods of a plan scheme (cad_planscheme rows). */
public class PlanFeeAllocHelper {

    public static List<Long> getPlanStartPeriods(Long planSchemeId) {
        List<Long> periods = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_planscheme", "entryentity.startperiod startperiod", new QFilter("id", "=", planSchemeId).toArray())) {
            if (row.getLong("startperiod") != 0L && !periods.contains(row.getLong("startperiod"))) {
                periods.add(row.getLong("startperiod"));
            }
        }
        return periods;
    }
}
