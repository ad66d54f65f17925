/*
 * Sets a business status on the cost change records that belong to a batch of cost confirmations.
 * The method collects org ids and cost object ids from the confirmations, replacing a main cost
 * object by the keys of its side map, then loads the matching change records and groups them by
 * cost object. Each confirmation then picks its records by the same ids. It keeps those of its own
 * org whose status differs and whose source business time falls in its period. All picked records
 * are saved in one call.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

class CostConfirm_ChangeRecord {
    private static final Log logger = LogFactory.getLog(CostConfirm_ChangeRecord.class);

    public void updateStatus(
            DynamicObject[] costConfirms,
            Map<Long, Map<Long, CalcResultObjectInfo>> mainSideCostObjectInfo,
            String status) {
        if (costConfirms == null || costConfirms.length == 0) {
            return;
        }
        Set<Long> costObjectIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(10);
        for (DynamicObject costConfirm : costConfirms) {
            orgIds.add(costConfirm.getLong("org.id"));
            long costObjectId = costConfirm.getLong("costobject.id");
            // When a main cost object has an entry, only the keys of its side map are queried; the
            // main id itself is queried only if it is one of those keys.
            if (mainSideCostObjectInfo.containsKey(costObjectId)) {
                costObjectIds.addAll(mainSideCostObjectInfo.get(costObjectId).keySet());
            } else {
                costObjectIds.add(costObjectId);
            }
        }

        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("costobject", "in", costObjectIds));

        // The message is built before loading so the same filter text can be logged when nothing
        // is found and again in the closing summary.
        StringBuilder sbFilters = new StringBuilder();
        sbFilters.append(ResManager.loadKDString("没有取到符合条件的成本变更单，取数条件：", "CostConfirm_ChangeRecord_0", "macc-sca-form", new Object[0]));
        for (QFilter filter : filters) {
            sbFilters.append("\r\n ").append(filter.toString());
        }

        String selectedFields = "id, org, costobject, createtime, bizstatus , sourcebiztime";

        // Org and cost object are filtered separately, so a loaded record may pair one
        // confirmation's org with another confirmation's cost object; the org check per
        // confirmation below sorts this out.
        DynamicObject[] changeRecords = BusinessDataServiceHelper.load("sca_costchangerecord", selectedFields, filters.toArray(new QFilter[0]));
        if (changeRecords == null || changeRecords.length == 0) {
            logger.info(sbFilters.toString());
            return;
        }

        Map<Long, List<DynamicObject>> groupByCostObjects = new HashMap<>(changeRecords.length);
        for (DynamicObject changeRecord : changeRecords) {
            Long costObjectId = changeRecord.getLong("costobject.id");
            List<DynamicObject> list = groupByCostObjects.computeIfAbsent(costObjectId, s -> new ArrayList<>(1));
            list.add(changeRecord);
        }

        List<DynamicObject> saveChangeRecords = new ArrayList<>(changeRecords.length);

        for (DynamicObject costConfirm : costConfirms) {
            Long costObjectId = costConfirm.getLong("costobject.id");
            // Records are matched under the ids they were loaded by: the keys of the side map for a
            // main cost object, else the confirmation's own cost object id.
            Set<Long> matchIds = mainSideCostObjectInfo.containsKey(costObjectId) ? mainSideCostObjectInfo.get(costObjectId).keySet() : Collections.singleton(costObjectId);
            List<DynamicObject> list = new ArrayList<>(1);
            for (Long matchId : matchIds) {
                list.addAll(groupByCostObjects.getOrDefault(matchId, Collections.emptyList()));
            }
            if (list.isEmpty()) {
                continue;
            }
            Long orgId = costConfirm.getLong("org.id");
            DynamicObject period = costConfirm.getDynamicObject("period");
            // Reload the period if the loaded object lacks the date fields
            if (!period.getDataEntityType().getProperties().containsKey("begindate")
                    || !period.getDataEntityType().getProperties().containsKey("enddate")) {
                period = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), period.getDynamicObjectType().getName());
            }
            Date periodStartDate = period.getDate("begindate");
            Date periodEndDate = period.getDate("enddate");
            for (DynamicObject changeRecord : list) {
                if (Long.compare(orgId, changeRecord.getLong("org.id")) != 0) {
                    continue;
                }
                String oldStatus = changeRecord.getString("bizstatus");
                // Records already in the target status are left alone. A record's status is set in
                // memory on its first match, so a second confirmation that reaches the same record
                // skips it here, and no record enters the save list twice.
                if (StringUtils.equals(status, oldStatus)) {
                    continue;
                }
                Date sourceBizTime = changeRecord.getDate("sourcebiztime");
                // Without all three dates the range test cannot run, so the record is logged and
                // left unchanged.
                if (periodStartDate == null || periodEndDate == null || sourceBizTime == null) {
                    logger.warn(String.format("期间开始时间、结束时间，或成本变更单源单业务日期为null，无法比较。期间 = %s, 期间开始时间 = %s，期间结束时间 = %s，成本更新单 =%s, 源单业务日期 = %s", period.getPkValue(), periodStartDate, periodEndDate, changeRecord.getPkValue(), sourceBizTime));
                    continue;
                }
                // Both bounds are inclusive and compared in milliseconds, so a source time exactly
                // equal to enddate matches but one a millisecond later does not.
                if (sourceBizTime.getTime() >= periodStartDate.getTime() && sourceBizTime.getTime() <= periodEndDate.getTime()) {
                    changeRecord.set("bizstatus", status);
                    saveChangeRecords.add(changeRecord);
                }
            }
        }
        if (!saveChangeRecords.isEmpty()) {
            SaveServiceHelper.save(saveChangeRecords.toArray(new DynamicObject[0]));
        }
        // The first figure counts every loaded record; records skipped for org, status, missing
        // dates or range count only there and not in the second.
        logger.info(String.format("共取出 %s 张成本变更单，更新了 %s 张变更单的状态，变更单取数条件：%s", changeRecords.length, saveChangeRecords.size(), sbFilters.toString()));
    }

}
