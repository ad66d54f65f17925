package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.ResourceAbsorbParam;

/**
 * Stand-in for the cost app's resource absorption helper: an org's cost type (cad_costtype), the
 * resource price rows of cost types (cad_resourceprice) and the cost accounts, periods and
 * currencies the absorbed cost bills are written for.
 */
public class ResourceAbsorbHelper {

    /** The cost type of the production org when one is given, else of the org, as a row with "costType", or null. */
    public static DynamicObject getCostTypeByOrg(long orgId, long manuOrgId) {
        return QueryServiceHelper.queryOne("cad_costtype", "id costType", new QFilter("org", "=", manuOrgId != 0L ? manuOrgId : orgId).toArray());
    }

    /** The price rows of the cost types and resources, by "costType@resource"; the last argument is not read. */
    public static Map<String, List<DynamicObject>> getResourceMap(HashSet<Long> costTypeIds, Set<Long> resourceIds, Object unused) {
        QFilter filter = new QFilter("costtype", "in", costTypeIds);
        filter.and("resource", "in", resourceIds);
        Map<String, List<DynamicObject>> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("cad_resourceprice", null, filter.toArray())) {
            rows.computeIfAbsent(row.getLong("costtype.id") + "@" + row.getLong("resource.id"), k -> new ArrayList<>()).add(row);
        }
        return rows;
    }

    /** The calculation rule plan of each cost type. */
    public static Map<Long, Long> getRulePlanByCostTypes(HashSet<Long> costTypeIds) {
        Map<Long, Long> plans = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "id, calcruleplan", new QFilter("id", "in", costTypeIds).toArray())) {
            plans.put(row.getLong("id"), row.getLong("calcruleplan"));
        }
        return plans;
    }

    /**
     * The price row of the bill's resource under the cost type that is in force on its price date
     * (its business date when it has none): the one of latest effect date not after it, or null.
     */
    public static DynamicObject getResourceByPriceRule(long costType, DynamicObject bill, Map<String, List<DynamicObject>> resourceMap,
            ResourceAbsorbParam param) {
        Date date = bill.getDate("pricedate") == null ? bill.getDate("bizdate") : bill.getDate("pricedate");
        DynamicObject found = null;
        for (DynamicObject row : resourceMap.getOrDefault(costType + "@" + bill.getLong("resource.id"), List.of())) {
            if (!row.getDate("effectdate").after(date) && (found == null || row.getDate("effectdate").after(found.getDate("effectdate")))) {
                found = row;
            }
        }
        return found;
    }

    /** Fills the param with the org and its enabled cost accounts that have a current period. */
    public static void buildCostAndPeriod(long orgId, ResourceAbsorbParam param) {
        param.setAccountOrg(orgId);
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("enable", "=", true);
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id, calpolicy.currency currency", filter.toArray())) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(account.getLong("id"));
            if (period != null) {
                param.getCostAccountSet().add(account.getLong("id"));
                param.getCostAccountPeriodMap().put(account.getLong("id"), period.getLong("id"));
                param.getPeriodTimeMap().put(period.getLong("id"), period.getDate("begindate"));
                param.getCostActCurrMap().put(account.getLong("id"), account.getLong("currency"));
                param.getCurreyMap().put(account.getLong("currency"), BusinessDataServiceHelper.loadSingle(account.getLong("currency"), "bd_currency"));
            }
        }
    }
}
