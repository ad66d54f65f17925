/*
 * Each method handles every param on its own with one load, one check and one save, so a failure
 * for one param does not stop the rest, and rows already saved stay saved.
 */
package kd.macc.sca.business.account;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.closeaccount.CostCloseAccountParam;

/**
 * Closes and reopens the costs of production orgs: the close state of each accounting org,
 * production org and cost account is its closeperiod in sca_closeaccounttable. Closing fails for a
 * row already closed at that period; reopening fails for a row that is not closed. Both return the failures, keyed "calorg&amp;manuorg&amp;costaccount", with their
 * messages.
 */
public class CostCloseAccountFacade {

    /**
     * A missing row is created with its three keys, and an existing row that is not closed, or is
     * closed at another period, takes the new closeperiod; e.g. a row closed at period 5 and given
     * 6 moves to 6, while given 5 it is reported and left unchanged.
     */
    public Map<String, String> doCloseAccount(CostCloseAccountParam[] params) {
        Map<String, String> failures = new HashMap<>(16);
        for (CostCloseAccountParam param : params) {
            DynamicObject row = loadRow(param);
            if (row != null && param.getCloseperiod().equals(row.getLong("closeperiod.id"))) {
                failures.put(key(param), String.format(ResManager.loadKDString("%1$s+%2$s+%3$s已关账。", "CostCloseAccountFacade_1", "macc-sca-form"),
                        param.getCalorgName(), param.getManuorgName(), param.getCostaccountName()));
                continue;
            }
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("sca_closeaccounttable");
                row.set("calorg", param.getCalorg());
                row.set("manuorg", param.getManuorg());
                row.set("costaccount", param.getCostaccount());
            }
            // The period is set the same way for new and reused rows, and each row is saved alone,
            // so an exception here leaves earlier params saved.
            row.set("closeperiod", param.getCloseperiod());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return failures;
    }

    public Map<String, String> undoCloseAccount(CostCloseAccountParam[] params) {
        Map<String, String> failures = new HashMap<>(16);
        for (CostCloseAccountParam param : params) {
            DynamicObject row = loadRow(param);
            // A missing row and a row whose closeperiod reads 0 both count as not closed.
            if (row == null || row.getLong("closeperiod.id") == 0L) {
                failures.put(key(param), String.format(ResManager.loadKDString("%1$s+%2$s+%3$s未关账，不需要反关账。", "CostCloseAccountFacade_2", "macc-sca-form"),
                        param.getCalorgName(), param.getManuorgName(), param.getCostaccountName()));
                continue;
            }
            // Reopening clears the period and keeps the row, so a later close reuses it instead of
            // creating another.
            row.set("closeperiod", null);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return failures;
    }

    /**
     * The row is matched on all three keys; null means no row exists yet.
     */
    private static DynamicObject loadRow(CostCloseAccountParam param) {
        QFilter filter = new QFilter("calorg", "=", param.getCalorg());
        filter.and("manuorg", "=", param.getManuorg()).and("costaccount", "=", param.getCostaccount());
        return BusinessDataServiceHelper.loadSingle("sca_closeaccounttable", "id,calorg,manuorg,costaccount,closeperiod", filter.toArray());
    }

    /**
     * E.g. org 1, production org 2 and account 3 give "1&2&3"; a second failure for the same three
     * keys in one call replaces the first message.
     */
    private static String key(CostCloseAccountParam param) {
        return param.getCalorg() + "&" + param.getManuorg() + "&" + param.getCostaccount();
    }
}
