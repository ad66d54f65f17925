package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the cost app's cost-account start helper: the cost accounts (cal_bd_costaccount) of an
 * accounting org, and those an app has started for it (sca_startstdcost rows of org and appnum,
 * entries enabled and, once initialised, isinit).
 */
public class StartCostHelper {

    /** The org's cost accounts (id, number, name) the app has started, only the enabled ones when asked. */
    public static DynamicObjectCollection getCostAccounts(Long orgId, boolean enabled, String appnum) {
        QFilter filter = getEnabledCostAccountIdsFilter(orgId, appnum).and("calorg", "=", orgId);
        if (enabled) {
            filter.and("enable", "=", true);
        }
        return QueryServiceHelper.query("cal_bd_costaccount", "id, number, name", filter.toArray(), "number");
    }

    /** A cal_bd_costaccount filter: the accounts the app has started for the org. */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appnum) {
        return new QFilter("id", "in", getStartedCostAccountIds(Collections.singletonList(orgId), appnum, false));
    }

    /** A cal_bd_costaccount filter: the accounts the app has started for the orgs. */
    public static QFilter getEnabledCostAccountIdsFilter(List<Object> orgIds, String appnum) {
        return new QFilter("id", "in", getStartedCostAccountIds(orgIds, appnum, false));
    }

    /** A cal_bd_costaccount filter: the orgs' accounts the app has started. */
    public static QFilter getEnabledFilter(List<?> orgIds, String appnum) {
        return new QFilter("calorg", "in", orgIds).and("id", "in", getStartedCostAccountIds(orgIds, appnum, false));
    }

    /** A cal_bd_costaccount filter: the accounts the app has started and initialised for the org. */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appnum) {
        return new QFilter("id", "in", getStartedCostAccountIds(Collections.singletonList(orgId), appnum, true));
    }

    /** The enabled accounts the app has started for the org, as options (name, id) by number. */
    public static List<ComboItem> getCostAccountItems(Long orgId, String appnum) {
        QFilter filter = getEnabledCostAccountIdsFilter(orgId, appnum).and("enable", "=", true);
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id, name", filter.toArray(), "number")) {
            items.add(new ComboItem(new LocaleString(account.getString("name")), account.getString("id")));
        }
        return items;
    }

    /** A bd_period filter: the periods of the period type of the cost account's accounting policy. */
    public static QFilter getPeriodTypeFilter(String appnum, Long orgId, Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype periodtype", new QFilter("id", "=", costAccountId).toArray());
        return new QFilter("periodtype", "=", account == null ? 0L : account.getLong("periodtype"));
    }

    private static List<Long> getStartedCostAccountIds(Collection<?> orgIds, String appnum, boolean endInit) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("appnum", "=", appnum).and("entryentity.isenabled", "=", true);
        if (endInit) {
            filter.and("entryentity.isinit", "=", true);
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount", filter.toArray())) {
            ids.add(row.getLong("costaccount"));
        }
        return ids;
    }
}
