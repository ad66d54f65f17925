package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for the cost app's BOM and route setting refresh: stamps the org's setting rows and counts them. */
public class CostBomRouteRefreshHelper {

    public static int refreshBom(Long orgId) {
        return refresh("cad_bomsetting", orgId);
    }

    public static int refreshRoute(Long orgId) {
        return refresh("cad_routersetting", orgId);
    }

    private static int refresh(String entity, Long orgId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id, refreshtime", new QFilter("org", "=", orgId).toArray());
        Date now = TimeServiceHelper.now();
        for (DynamicObject row : rows) {
            row.set("refreshtime", now);
        }
        SaveServiceHelper.save(rows);
        return rows.length;
    }
}
