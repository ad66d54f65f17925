package kd.macc.cad.mservice;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the cost app's BOM and route sync service: doSyncBom copies the org's
 * manufacturing BOMs (mfg_bom) to cad_costbom and doSyncRoute its routes (mfg_route) to
 * cad_router, each once, and they return how many they copied as {qty}.
 */
public class CadBomRouteSyncService {

    /** The arguments the callers pass as null are not read. */
    public Map<String, String> doSyncBom(Long orgId, Object unused1, Object unused2) {
        return sync("mfg_bom", "cad_costbom", orgId);
    }

    /** The arguments the callers pass as null are not read. */
    public Map<String, String> doSyncRoute(Long orgId, Object unused1, Object unused2) {
        return sync("mfg_route", "cad_router", orgId);
    }

    private static Map<String, String> sync(String source, String target, Long orgId) {
        int qty = SourceImport.importNew(source, "material", new QFilter("org", "=", orgId), target, Map.of("org", orgId));
        return Map.of("qty", String.valueOf(qty));
    }
}
