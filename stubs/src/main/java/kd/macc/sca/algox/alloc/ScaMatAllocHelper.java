package kd.macc.sca.algox.alloc;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.output.AllocResult;

/**
 * Stand-in for the material allocation engine: for each cost-account parameter (org,
 * costaccountId, ...) it writes one sca_matalloc row (org, costaccount, srcbill, allocdate) for
 * each material-use collection (sca_matusecollect) of the org that has none yet for that cost
 * account, and reports the number of rows written as the String reason "successQty".
 */
public class ScaMatAllocHelper {

    public static AllocResult toAlloc(List<Map<String, Object>> costAccountParams, Object option) {
        int count = 0;
        for (Map<String, Object> param : costAccountParams) {
            Object orgId = param.get("org");
            count += MfgFeeAllocHelper.alloc("sca_matusecollect", new QFilter("org", "=", orgId), "sca_matalloc", orgId, param.get("costaccountId"));
        }
        AllocResult result = new AllocResult();
        result.getReasonMap().put("successQty", String.valueOf(count));
        return result;
    }
}
