/*
 * Creates or updates the records that link a cost account to a cost object and sets their business
 * status for a batch of cost confirmations; duplicate links are deleted. Ids of existing links are
 * queried by account and cost object, and the records are loaded and indexed by account and then
 * by cost object. The first record per pair is kept and the rest are marked for deletion. Each
 * confirmation's pair then updates its indexed link or creates one, and the save runs before the
 * deletion.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

class CostConfirm_Object2Account {
    private static final Log logger = LogFactory.getLog(CostConfirm_Object2Account.class);

    public void updateStatus(
            DynamicObject[] costConfirms,
            Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo,
            String status,
            Map<Long, Set<Long>> notInAccountAndObject) {
        if (costConfirms == null || costConfirms.length == 0) {
            return;
        }
        Set<Long> costAccountIds = new HashSet<>(10);
        Set<Long> costObjectIds = new HashSet<>(10);
        for (DynamicObject costConfirm : costConfirms) {
            costAccountIds.add(costConfirm.getLong("costaccount.id"));
            long costObjectId = costConfirm.getLong("costobject.id");
            // Side ids widen the query only. The update loop below looks up each confirmation's
            // own cost object id, so links of side objects are touched only by duplicate deletion.
            if (mainJoinSideCalcResultInfo.containsKey(costObjectId)) {
                costObjectIds.addAll(mainJoinSideCalcResultInfo.get(costObjectId).keySet());
            } else {
                costObjectIds.add(costObjectId);
            }
        }

        List<QFilter> filters = new ArrayList<>(10);
        // Account and cost object are filtered separately, so pairs not taken from any single
        // confirmation can be loaded. They are indexed but only updated when some confirmation
        // carries that exact pair.
        filters.add(new QFilter("costaccount", "in", costAccountIds));
        filters.add(new QFilter("costobject", "in", costObjectIds));

        Set<Long> ids = new HashSet<>(costConfirms.length);
        // Only ids are read through the data set, which try-with-resources closes; the full
        // records are loaded afterwards by id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "CostConfirm_Object2Account.updateCostObject2Account",
                "cad_costobjectaccount",
                "id",
                filters.toArray(new QFilter[0]),
                null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong("id"));
            }
        }

        MainEntityType mainType = EntityMetadataCache.getDataEntityType("cad_costobjectaccount");
        DynamicObject[] objs = new DynamicObject[0];
        // With no ids the load is skipped, and the empty array leaves both the index and the
        // delete set empty.
        if (!ids.isEmpty()) {
            objs = BusinessDataServiceHelper.load(ids.toArray(), mainType);
        }
        Map<Long, Map<Long, DynamicObject>> groupByCostObjects = new HashMap<>();
        Set<Long> deleteIds = new HashSet<>(0);
        for (DynamicObject obj : objs) {
            Long costAccountId = obj.getLong("costaccount.id");
            Long costObjectId = obj.getLong("costobject.id");
            // Which record is kept for a pair follows the order of the loaded array.
            Map<Long, DynamicObject> map = groupByCostObjects.computeIfAbsent(costAccountId, s -> new HashMap<>());
            // Duplicate records for the same account and cost object are deleted
            if (map.containsKey(costObjectId)) {
                deleteIds.add((Long) obj.getPkValue());
            } else {
                map.put(costObjectId, obj);
            }
        }

        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Date createTime = TimeServiceHelper.now();
        int newCount = 0;
        int modifyCount = 0;
        List<DynamicObject> saveCostObject2Accounts = new ArrayList<>();
        for (DynamicObject costConfirm : costConfirms) {
            Long costAccountId = costConfirm.getLong("costaccount.id");
            Long costObjectId = costConfirm.getLong("costobject.id");
            // Pairs listed in the exclusion map are neither updated nor created.
            if (notInAccountAndObject != null && notInAccountAndObject.containsKey(costAccountId) && notInAccountAndObject.get(costAccountId).contains(costObjectId)) {
                continue;
            }
            DynamicObject costObject2Account = null;
            Map<Long, DynamicObject> map = groupByCostObjects.get(costAccountId);
            if (map != null) {
                costObject2Account = map.get(costObjectId);
            }
            // An existing link gets the new status and has its creator and create time overwritten
            // with the current user and time; this counts as a modification.
            if (costObject2Account != null) {
                costObject2Account.set("bizstatus", status);
                costObject2Account.set("creator", userId);
                costObject2Account.set("createtime", createTime);
                modifyCount++;
            } else {
                costObject2Account = new DynamicObject(mainType);
                costObject2Account.set("costobject", costObjectId);
                costObject2Account.set("costaccount", costAccountId);
                costObject2Account.set("bizstatus", status);
                costObject2Account.set("creator", userId);
                costObject2Account.set("createtime", createTime);
                // Indexing the new link lets a later confirmation with the same pair reuse it. Two
                // confirmations with account 1 and object 5 and no stored link give one new link,
                // one modification, and the same object twice in the save list.
                groupByCostObjects.computeIfAbsent(costAccountId, s -> new HashMap<>()).put(costObjectId, costObject2Account);
                newCount++;
            }
            saveCostObject2Accounts.add(costObject2Account);
        }

        if (!saveCostObject2Accounts.isEmpty()) {
            SaveServiceHelper.save(saveCostObject2Accounts.toArray(new DynamicObject[0]));
        }

        // Duplicates are deleted by primary key after the save has run.
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(mainType, deleteIds.toArray());
        }

        logger.info(String.format("共创建了%s条、修改了%s条、删除了%s条【成本核算对象与成本账簿】单", newCount, modifyCount, deleteIds.size()));

    }

}
