package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for the cost app's material range import: a factory's BOM materials into cad_autocalcmatrange. */
public class MaterialRangeImportHelper {

    /** The materials that have a cost BOM in the production org. */
    public static List<Long> getBomMaterialIdList(Long produceOrgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costbom", "material", new QFilter("org", "=", produceOrgId).toArray())) {
            if (!ids.contains(row.getLong("material"))) {
                ids.add(row.getLong("material"));
            }
        }
        return ids;
    }

    /**
     * The production info (material, materialattr) of the production org whose material is in the
     * groups of the group standard and has a BOM.
     */
    public static List<Map<String, Object>> queryMaterialProduceListByParam(long standardId, List<Long> groupIds, Long produceOrgId, List<Long> bomMaterialIds) {
        QFilter filter = new QFilter("createorg", "=", produceOrgId);
        filter.and("masterid.group", "in", groupIds).and("masterid.group.standard", "=", standardId);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialmftinfo", "masterid material, materialattr", filter.toArray())) {
            if (bomMaterialIds.contains(row.getLong("material"))) {
                Map<String, Object> material = new HashMap<>();
                material.put("material", row.getLong("material"));
                material.put("materialattr", row.getString("materialattr"));
                result.add(material);
            }
        }
        return result;
    }

    /** Updates the attribute of the production org's range rows and adds the missing ones (status "0"); returns how many were added. */
    public static int saveAndUpdateMaterialRange(List<Map<String, Object>> materials, Long produceOrgId) {
        List<Object> materialIds = new ArrayList<>();
        for (Map<String, Object> material : materials) {
            materialIds.add(material.get("material"));
        }
        QFilter filter = new QFilter("manuorg", "=", produceOrgId);
        filter.and("material", "in", materialIds);
        Map<Long, DynamicObject> existing = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("cad_autocalcmatrange", "id, material, materialattr", filter.toArray())) {
            existing.put(row.getLong("material.id"), row);
        }
        List<DynamicObject> rows = new ArrayList<>();
        int added = 0;
        for (Map<String, Object> material : materials) {
            DynamicObject row = existing.get(DynamicObject.toLong(material.get("material")));
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("cad_autocalcmatrange");
                row.set("manuorg", produceOrgId);
                row.set("material", material.get("material"));
                row.set("configmat", false);
                row.set("status", "0");
                added++;
            }
            row.set("materialattr", material.get("materialattr"));
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return added;
    }
}
