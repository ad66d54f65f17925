package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's currency helper: the currency of a cost account's accounting policy. */
public class CurrencyHelper {

    public static Long getCurrency(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency", new QFilter("id", "=", costAccountId).toArray());
        return row == null ? null : row.getLong("currency");
    }
}
