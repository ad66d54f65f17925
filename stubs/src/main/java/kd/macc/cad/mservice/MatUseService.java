package kd.macc.cad.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the cost app's material use service: the collection import brings the material
 * issues (im_materialreqoutbill) of the org's cost centers into the collection entity it is given
 * (sca_matusecollect, aca_matusecollect); the allocation import writes, for each cost account given,
 * one row of the allocation entity it is given (aca_matalloc) per aca_matusecollect row of the org
 * not yet allocated to that account.
 */
public class MatUseService {

    /** Collection import; the arguments the callers pass as null are not read. Returns {successQty}. */
    public Map<String, String> importMatUse(Object unused1, Object unused2, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appnum,
            String entity, Object unused3) {
        return SourceImport.importOfOrg("im_materialreqoutbill", "costcenter, material, qty", orgId, costCenterIds, manuOrgIds, entity);
    }

    /** Allocation import over the cost account maps (costaccountId); returns {successQty}. */
    public Map<String, String> importMatUse(Long orgId, List<Map<String, Object>> costAccounts, String progressId, String appnum, String entity) {
        int qty = 0;
        for (Map<String, Object> costAccount : costAccounts) {
            qty += SourceImport.importNew("aca_matusecollect", "", new QFilter("org", "=", orgId), entity,
                    Map.of("org", orgId, "costaccount", costAccount.get("costaccountId")));
        }
        return Map.of("successQty", String.valueOf(qty));
    }
}
