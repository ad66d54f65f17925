package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for the cost app's import from other apps, shared by its service stand-ins: brings the rows of another app's entity into a cost app entity, each row once. */
final class SourceImport {

    /**
     * Imports the source rows of the cost centers, in the production orgs when some are given,
     * otherwise in the org, as rows of the org; returns {successQty}.
     */
    static Map<String, String> importOfOrg(String source, String fields, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds, String target) {
        QFilter filter = manuOrgIds == null || manuOrgIds.isEmpty() ? new QFilter("org", "=", orgId) : new QFilter("org", "in", manuOrgIds);
        int qty = importNew(source, fields, filter.and("costcenter", "in", costCenterIds), target, Map.of("org", orgId));
        return Map.of("successQty", String.valueOf(qty));
    }

    /**
     * Writes one target row for each source row of the filter that no target row with the values
     * names as srcbillid yet: the fields ("path [alias], ...") are copied under their alias and the
     * values set as they are. Returns how many rows it wrote.
     */
    static int importNew(String source, String fields, QFilter filter, String target, Map<String, Object> values) {
        DynamicObjectCollection rows = QueryServiceHelper.query(source, "id, " + fields, filter.toArray());
        List<Object> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.get("id")));
        QFilter done = new QFilter("srcbillid", "in", ids);
        values.forEach((field, value) -> done.and(field, "=", value));
        Set<Long> imported = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(target, "srcbillid", done.toArray())) {
            imported.add(row.getLong("srcbillid"));
        }
        List<DynamicObject> created = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (imported.contains(row.getLong("id"))) {
                continue;
            }
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(target);
            for (String[] field : DataStore.parseFields(fields)) {
                obj.set(field[1], row.get(field[1]));
            }
            values.forEach(obj::set);
            obj.set("srcbillid", row.get("id"));
            created.add(obj);
        }
        SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        return created.size();
    }
}
