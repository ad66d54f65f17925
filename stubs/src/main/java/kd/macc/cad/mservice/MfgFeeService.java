package kd.macc.cad.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the cost app's manufacturing fee service: importMfgBills writes one bill of the
 * entity it is given (cad_mfgfeebill) for each ledger balance (gl_balance) of the org's cost
 * centers in the cost account's current period, with the account's currency from the parameters
 * ({"&lt;costAccountId&gt;": period, "currency&lt;costAccountId&gt;": currency}), each balance once.
 */
public class MfgFeeService {

    /** Returns {successQty}. */
    public Map<String, String> importMfgBills(Long orgId, Long costAccountId, List<Long> costCenterIds, String entity, Map<String, Object> param) {
        Object period = param.get(String.valueOf(costAccountId));
        QFilter filter = new QFilter("org", "=", orgId).and("costcenter", "in", costCenterIds).and("period", "=", period);
        Map<String, Object> values = new HashMap<>();
        values.put("org", orgId);
        values.put("costaccount", costAccountId);
        values.put("period", period);
        values.put("currency", param.get("currency" + costAccountId));
        int qty = SourceImport.importNew("gl_balance", "costcenter, amount", filter, entity, values);
        return Map.of("successQty", String.valueOf(qty));
    }
}
