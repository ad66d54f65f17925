package kd.macc.cad.mservice;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cost app's cost object service: importCostObject makes one cost object of the
 * org (cad_costobject: costcenter, material) for each production order (mfg_order) of its cost
 * centers, in its production orgs when some are given, that has none yet.
 */
public class CostObjectService {

    /** The arguments the callers pass as null are not read. Returns {successQty}. */
    public Map<String, String> importCostObject(Object unused1, Object unused2, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds,
            String appnum, Object unused3) {
        return SourceImport.importOfOrg("mfg_order", "costcenter, material", orgId, costCenterIds, manuOrgIds, "cad_costobject");
    }
}
