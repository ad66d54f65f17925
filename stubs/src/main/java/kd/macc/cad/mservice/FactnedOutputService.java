package kd.macc.cad.mservice;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cost app's completed output service: importCompletion brings the completion
 * reports (mfg_completion) of the org's cost centers, in its production orgs when some are given,
 * into cad_factnedoutputbill, each report once.
 */
public class FactnedOutputService {

    /** The arguments the callers pass as null are not read. Returns {successQty}. */
    public Map<String, String> importCompletion(Object unused1, Object unused2, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds,
            String appnum, Object unused3) {
        return SourceImport.importOfOrg("mfg_completion", "costcenter, material, qty", orgId, costCenterIds, manuOrgIds, "cad_factnedoutputbill");
    }
}
