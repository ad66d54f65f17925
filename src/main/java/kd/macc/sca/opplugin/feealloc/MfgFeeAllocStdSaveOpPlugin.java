/*
 * Saves a manufacturing-fee allocation standard. It adds a validator, then inside the transaction
 * it clears fields that the bill's flags make irrelevant, maps expense item ids to master ids, and
 * drops sub-entry rows missing the beneficiary that the flag requires. The bills are walked twice.
 * The first pass clears fields and gathers every expense item id, so the master-id lookup is one
 * helper call. The second pass applies that map and prunes the sub-entries, relying on the first
 * pass's clears.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 保存操作，保存前校验
 */
public class MfgFeeAllocStdSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new MfgFeeAllocStdSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> expenseitemIdList = new ArrayList<>();
        for (DynamicObject diyBill : dataEntities) {
            // The issender flag decides whether costcentergroup or costcenter is cleared,
            // isexpense whether subelement or expenseitem is cleared, and isbeneficiary whether
            // centergroup or benefcostcenter is cleared.
            boolean issender = diyBill.getBoolean("issender");
            boolean isexpense = diyBill.getBoolean("isexpense");
            boolean isbeneficiary = diyBill.getBoolean("isbeneficiary");
            //发出方为成本中心时清空成本中心组，否则清空成本中心
            if (issender) {
                diyBill.set("costcentergroup", null);
            } else {
                diyBill.set("costcenter", null);
            }
            DynamicObjectCollection entrys = diyBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                //多版本：费用项目需要转换到主数据上去
                expenseitemIdList.add(entry.getLong("expenseitem.id"));
                //费用类清空子要素，否则清空费用项目
                if (isexpense) {
                    entry.set("subelement", null);
                } else {
                    entry.set("expenseitem", null);
                }
                DynamicObjectCollection dynamicObjectCollection = entry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    //受益方为成本中心时清空成本中心组，否则清空受益成本中心
                    if (isbeneficiary) {
                        dynamicObject.set("centergroup", null);
                    } else {
                        dynamicObject.set("benefcostcenter", null);
                    }
                }
            }
        }
        // All bills' ids go in one batch call; the map is shared by the second pass.
        Map<Long, Long> expenseitemMap = MfgfeeBillImportHelper.expenseitemIdToMasterId(expenseitemIdList);
        for (DynamicObject dataEntity : dataEntities) {
            boolean isBeneficiary = dataEntity.getBoolean("isbeneficiary");
            String allocType = dataEntity.getString("allocmold");

            //分配方式不为C时清空执行条件
            if (!allocType.equals("C")) {
                dataEntity.set("execondition", null);
            }

            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                //多版本：费用项目需要转换到主数据上去
                Long expenseitemMasterId = expenseitemMap.get(entry.getLong("expenseitem.id"));
                if (!CadEmptyUtils.isEmpty(expenseitemMasterId)) {
                    entry.set("expenseitem_id", expenseitemMasterId);
                }

                DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");

                //移除受益成本中心/成本中心组为空的子分录
                Set<DynamicObject> nullRow = new HashSet<>();
                for (DynamicObject subentry : subEntrys) {
                    // With isbeneficiary true, for example, a row with benefcostcenter 0 and
                    // centergroup 5 is removed. The first pass cleared centergroup on such bills,
                    // so rows with only a group fall out too.
                    if (subentry.getLong("benefcostcenter.masterid") == 0 && subentry.getLong("centergroup.masterid") == 0) {
                        nullRow.add(subentry);
                    } else if (isBeneficiary && subentry.getLong("benefcostcenter.masterid") == 0) {
                        nullRow.add(subentry);
                    } else if (!isBeneficiary && subentry.getLong("centergroup.masterid") == 0) {
                        nullRow.add(subentry);
                    }
                }

                // Rows are gathered first and removed after the loop, so the collection is not
                // changed while it is being iterated.
                subEntrys.removeAll(nullRow);
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are the fields loaded for the save, covering the header flags and the entry
        // and sub-entry fields that beginOperationTransaction reads or clears.
        List<String> fieldKeys = e.getFieldKeys();
        // 字段标识
        fieldKeys.add("entryentity");
        fieldKeys.add("subentryentity");

        fieldKeys.add("costcenter");
        fieldKeys.add("benefcostcenter");
        fieldKeys.add("manuorg");

        fieldKeys.add("issender");
        fieldKeys.add("isexpense");
        fieldKeys.add("isbeneficiary");
        fieldKeys.add("costcentergroup");
        fieldKeys.add("subelement");
        fieldKeys.add("expenseitem");

        fieldKeys.add("costdriver");
        fieldKeys.add("allocmold");
        fieldKeys.add("appnum");
        fieldKeys.add("execondition");

        fieldKeys.add("org");

        fieldKeys.add("centergroup");
        fieldKeys.add("allocdim");

        fieldKeys.add("entryentity.subentryentity");

    }

}
