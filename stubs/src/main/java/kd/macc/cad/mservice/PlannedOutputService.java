package kd.macc.cad.mservice;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cost app's planned output service: importPlannedOut writes the planned quantity
 * of each production order (mfg_order) of the org's cost centers to cad_plannedoutputbill, each
 * order once.
 */
public class PlannedOutputService {

    /** The arguments the callers pass as null are not read. Returns {successQty}. */
    public Map<String, String> importPlannedOut(Object unused1, Long orgId, List<Long> costCenterIds, Object unused2, Object unused3, String appnum,
            Object unused4) {
        return SourceImport.importOfOrg("mfg_order", "costcenter, material, qty", orgId, costCenterIds, null, "cad_plannedoutputbill");
    }
}
