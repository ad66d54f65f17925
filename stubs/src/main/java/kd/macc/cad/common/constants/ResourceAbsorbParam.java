package kd.macc.cad.common.constants;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the cost app's resource absorption context: the accounting org, its cost accounts
 * with their current periods, period starts and currencies (the cost type's rule plan is not kept).
 */
public class ResourceAbsorbParam {
    private Long accountOrg;
    private final Set<Long> costAccountSet = new HashSet<>();
    private final Map<Long, Long> costAccountPeriodMap = new HashMap<>();
    private final Map<Long, Date> periodTimeMap = new HashMap<>();
    private final Map<Long, Long> costActCurrMap = new HashMap<>();
    private final Map<Long, DynamicObject> curreyMap = new HashMap<>();

    public Long getAccountOrg() {
        return accountOrg;
    }

    public void setAccountOrg(Long accountOrg) {
        this.accountOrg = accountOrg;
    }

    public Set<Long> getCostAccountSet() {
        return costAccountSet;
    }

    /** Cost account → its current period. */
    public Map<Long, Long> getCostAccountPeriodMap() {
        return costAccountPeriodMap;
    }

    /** Period → its begin date. */
    public Map<Long, Date> getPeriodTimeMap() {
        return periodTimeMap;
    }

    /** Cost account → its currency. */
    public Map<Long, Long> getCostActCurrMap() {
        return costActCurrMap;
    }

    /** Currency → its row (priceprecision, amtprecision). */
    public Map<Long, DynamicObject> getCurreyMap() {
        return curreyMap;
    }

    public void setCostRulePlan(Object costRulePlan) {
    }
}
