package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.enums.BillBaseEnum;

/**
 * Turns the purchase price differences (sca_purchpricediff) of an org and cost account into cost
 * adjustment bills (cal_costadjustbill).
 */
public class PurchPriceDiffImportHelper {

    /**
     * Makes one staged cost adjustment bill for each difference row of the org and cost account
     * that has none yet; the bill points back to its row through srcbill, so a second run adds
     * nothing for the same rows.
     * @param orgId 核算组织
     * @param costAccountId 成本账簿
     * @return 生成的成本调整单数量
     */
    public static int syncCostAdjust(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        DynamicObjectCollection diffs = QueryServiceHelper.query("sca_purchpricediff", "id,material,diffamount", filter.toArray());
        // 已生成成本调整单的差异行
        Set<Long> diffIds = new HashSet<>(diffs.size());
        diffs.forEach(diff -> diffIds.add(diff.getLong("id")));
        Set<Long> syncedIds = new HashSet<>(16);
        QFilter adjustFilter = new QFilter("srcbill", "in", diffIds);
        for (DynamicObject adjust : QueryServiceHelper.query("cal_costadjustbill", "srcbill", adjustFilter.toArray())) {
            syncedIds.add(adjust.getLong("srcbill"));
        }

        List<DynamicObject> adjustBills = new ArrayList<>(diffs.size());
        for (DynamicObject diff : diffs) {
            if (syncedIds.contains(diff.getLong("id"))) {
                continue;
            }
            DynamicObject adjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
            adjustBill.set("org", orgId);
            adjustBill.set("costaccount", costAccountId);
            adjustBill.set("material", diff.getLong("material"));
            adjustBill.set("adjustamt", diff.getBigDecimal("diffamount"));
            adjustBill.set("srcbill", diff.getLong("id"));
            adjustBill.set("bizdate", TimeServiceHelper.now());
            adjustBill.set("billstatus", BillBaseEnum.BILL_STATUS_STAGED.getValue());
            adjustBills.add(adjustBill);
        }
        SaveServiceHelper.save(adjustBills.toArray(new DynamicObject[0]));
        return adjustBills.size();
    }
}
