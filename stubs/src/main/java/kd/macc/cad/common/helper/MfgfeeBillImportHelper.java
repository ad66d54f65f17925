package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's manufacturing-fee import helper: expense items (bd_expenseitem) to their master ids. */
public class MfgfeeBillImportHelper {

    /** id → masterid of those of the expense items that have a master id. */
    public static Map<Long, Long> expenseitemIdToMasterId(List<Long> ids) {
        Map<Long, Long> masters = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_expenseitem", "id, masterid", new QFilter("id", "in", ids).toArray())) {
            if (row.getLong("masterid") != 0L) {
                masters.put(row.getLong("id"), row.getLong("masterid"));
            }
        }
        return masters;
    }
}
