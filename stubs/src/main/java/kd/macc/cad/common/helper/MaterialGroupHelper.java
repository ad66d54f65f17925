package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the cost app's material group helper: the material group standards (bd_materialgroupstandard). */
public class MaterialGroupHelper {

    /** The material group standards of the org (its createorg); the entity and flag are not read. */
    public static List<Long> getGroupStandard(String entity, long orgId, boolean flag) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupstandard", "id", new QFilter("createorg", "=", orgId).toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
