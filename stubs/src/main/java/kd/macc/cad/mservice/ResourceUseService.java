package kd.macc.cad.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cost app's resource use service: importResourceUse brings the resource reports
 * (mfg_resourcereport) of the org's cost centers, in its production orgs when some are given, into
 * sca_resourceuse, each report once.
 */
public class ResourceUseService {

    /** The arguments the callers pass as null are not read. Returns {type, successQty}. */
    public Map<String, String> importResourceUse(Object unused1, Object unused2, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds,
            String appnum, Object unused3) {
        Map<String, String> result = new HashMap<>(SourceImport.importOfOrg("mfg_resourcereport", "costcenter, resource, qty", orgId, costCenterIds,
                manuOrgIds, "sca_resourceuse"));
        result.put("type", "success");
        return result;
    }
}
