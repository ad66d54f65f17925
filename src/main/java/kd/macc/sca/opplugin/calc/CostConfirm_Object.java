/*
 * Sets a business status on the cost objects named by cost confirmations, stamping the current
 * user and time as modifier. Confirmation cost objects in the exclusion set are dropped, and main
 * objects are replaced by the keys of their side map. The remaining ids are loaded through a
 * four-field view of the cost object entity and saved together.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

class CostConfirm_Object {
    private static final Log logger = LogFactory.getLog(CostConfirm_Object.class);

    public void updateStatus(
            DynamicObject[] costConfirms,
            Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo,
            String status,
            Set<Long> notInCostObjectIds) {

        if (costConfirms == null) {
            return;
        }
        Set<Long> costObjectIds = new HashSet<>(costConfirms.length);
        for (DynamicObject data : costConfirms) {
            Long costObjectId = data.getLong("costobject.id");
            // Exclusion is tested on the confirmation's own id before expansion. An excluded main
            // also drops its side ids, while a side id of a kept main is added even if it is in
            // the exclusion set.
            if (notInCostObjectIds == null || !notInCostObjectIds.contains(costObjectId)) {
                if (mainJoinSideCalcResultInfo.containsKey(costObjectId)) {
                    costObjectIds.addAll(mainJoinSideCalcResultInfo.get(costObjectId).keySet());
                } else {
                    costObjectIds.add(costObjectId);
                }
            }
        }

        // An empty confirmation array, or one whose ids are all excluded, ends here before any
        // load.
        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            return;
        }
        List<String> selectKeys = new ArrayList<>(4);
        selectKeys.add("id");
        selectKeys.add("bizstatus");
        selectKeys.add("modifier");
        selectKeys.add("modifytime");
        // The sub entity type limits loading to these four fields.
        MainEntityType subMainType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cad_costobject", selectKeys);

        DynamicObject[] costObjects = BusinessDataServiceHelper.load(costObjectIds.toArray(), subMainType);
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // One timestamp serves every object in the batch, and each loaded object is set and saved
        // even if it already had this status.
        Date modifyTime = TimeServiceHelper.now();
        for (DynamicObject costObject : costObjects) {
            costObject.set("bizstatus", status);
            costObject.set("modifier", userId);
            costObject.set("modifytime", modifyTime);
        }
        SaveServiceHelper.save(costObjects);
        logger.info(String.format("共更新 %s 张成本核算对象的状态", costObjects.length));
    }
}
