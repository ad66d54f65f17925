/*
 * Checks manufacturing-fee allocation standard bills during save, submit or audit, and attaches
 * any problems to the affected bill through addErrorMessage. validate walks the batch in order. It
 * first runs the allocation-dimension field check, then a fixed chain of verify methods. Each
 * verify method returns true once it has added an error, and that true skips the rest of the chain
 * for the bill. Two maps live only for one validate call: enableManorgMap caches, per accounting
 * org, whether multi-factory is on, and excludeKeys records cost center, org and manuorg
 * combinations already seen in the batch. After the loop, checkCenter runs over every bill,
 * including bills that already failed, but only for submit and audit.
 */
package kd.macc.sca.opplugin.feealloc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaAllocEnum;

/**
 * Extends the platform's AbstractValidator, so dataEntities and getOperateKey come from the base
 * class and every error added here is attached to the ExtendedDataEntity it names.
 */
public class MfgFeeAllocStdSaveValidator extends AbstractValidator {
    /**
     * Dimension keys exempt from the field-existence check in validate. Any other key in allocdim
     * must exist as a field on the collection bill and the non-production allocation bill, and
     * also on the basic allocation bill when the type is basic production.
     */
    private static final List<String> SYS_ALLOC_DIM = Lists.newArrayList(new String[]{"projectnumber", "tracknumber", "lot"});

    /**
     * A failed check ends validation for that bill only. Later bills are still checked, and
     * checkCenter then runs for the whole batch.
     */
    public void validate() {
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Filled only by verifyMfgFeeAllocStd, so a bill that fails an earlier check never
        // registers its combinations, and later bills in the batch are not blocked by it.
        Set<String> excludeKeys = new HashSet<>(dataEntities.length);
        Map<Long, Boolean> enableManorgMap = new HashMap<>();
        MainEntityType mfgFeeBillEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
        MainEntityType nonProdEntityType = EntityMetadataCache.getDataEntityType("cad_nonprodalloc");
        MainEntityType basicEntityType = EntityMetadataCache.getDataEntityType("cad_basicalloc");
        MainEntityType allocStdEntityType = EntityMetadataCache.getDataEntityType("sca_mfgfeeallocstdnew");
        // The allocdim property's combo items supply display names for error text. If the property
        // is not found, the list stays empty and every name comes back as "".
        IDataEntityProperty allocDimProperty = allocStdEntityType.findProperty("allocdim");
        List<ValueMapItem> comboItems = new ArrayList<>();
        if (allocDimProperty != null) {
            comboItems = ((MulComboProp) allocDimProperty).getComboItems();
        }
        // Shared across all bills of the batch, mapping a dimension key to its localized display
        // name.
        Map<String, String> comboNameMap = new HashMap<>(4);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String allocDim = dataEntity.getString("allocdim");
            String allocMold = dataEntity.getString("allocmold");
            boolean allocDimCheckPass = true;
            // allocdim holds comma-separated keys, and the field checks run only when there are at
            // least two. A single key, custom or not, therefore passes unchecked.
            if (!CadEmptyUtils.isEmpty(allocDim)) {
                String[] dims = allocDim.split(",");
                if (dims != null && dims.length > 1) {
                    for (String dim : dims) {
                        // Example: "lot,abc" skips "lot" as a system dimension and looks "abc" up
                        // on each bill type. Each missing type adds its own message, so one key
                        // can produce up to three messages.
                        if (!CadEmptyUtils.isEmpty(dim) && !SYS_ALLOC_DIM.contains(dim)) {
                            String allocDimShowName = getComboName(comboItems, comboNameMap, dim);
                            if (mfgFeeBillEntityType.findProperty(dim) == null) {
                                allocDimCheckPass = false;
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("制造费用归集单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度不允许设置%3$s维度。", "MfgFeeAllocStdSaveValidator_36", "macc-sca-form", new Object[0]), dim, allocDimShowName, allocDimShowName));
                            }
                            if (nonProdEntityType.findProperty(dim) == null) {
                                allocDimCheckPass = false;
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("非生产分配单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度不允许设置%3$s维度。", "MfgFeeAllocStdSaveValidator_37", "macc-sca-form", new Object[0]), dim, allocDimShowName, allocDimShowName));
                            }
                            if (ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold) && basicEntityType.findProperty(dim) == null) {
                                allocDimCheckPass = false;
                                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("基本生产分配单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度不允许设置%3$s维度。", "MfgFeeAllocStdSaveValidator_38", "macc-sca-form", new Object[0]), dim, allocDimShowName, allocDimShowName));
                            }
                        }
                    }
                }
            }
            // A dimension failure skips every later check, including the batch-key registration in
            // verifyMfgFeeAllocStd.
            if (!allocDimCheckPass) {
                continue;
            }
            // The order of the chain matters. verifyManuorg fills enableManorgMap.
            // verifyMustInputEntry runs before verifySubElementEntry, so rows with sub-element id
            // 0 are reported as missing rather than as duplicates of each other.
            if (verifyManuorg(extendedDataEntity, dataEntity, enableManorgMap)) {
                continue;
            }
            if (verifyBillNumber(extendedDataEntity, dataEntity)) {
                continue;
            }
            if (verifyAllocMethod(extendedDataEntity, dataEntity)) {
                continue;
            }
            if (verifyCostCenter(extendedDataEntity, dataEntity)) {
                continue;
            }
            // Both checks for clashes and registers this bill's keys in excludeKeys. Only bills
            // that passed every earlier check reach this step.
            if (verifyMfgFeeAllocStd(extendedDataEntity, dataEntity, excludeKeys)) {
                continue;
            }
            if (verifyAuxEntry(extendedDataEntity, dataEntity)) {
                continue;
            }
            if (verifyMustInputEntry(extendedDataEntity, dataEntity)) {
                continue;
            }
            if (verifySubElementEntry(extendedDataEntity, dataEntity)) {
                continue;
            }
            if (verifyRepeatEntry(extendedDataEntity, dataEntity)) {
                continue;
            }
        }
        // Runs after the per-bill loop and sees the whole batch, not only the bills that passed.
        checkCenter(dataEntities, operateKey);
    }

    /**
     * On a cache miss it scans every combo item and caches all of them, so one scan fills the map
     * for later keys. A key with no combo item returns "" and, because it is never cached,
     * triggers a fresh scan on each lookup.
     */
    private String getComboName(List<ValueMapItem> comboItems, Map<String, String> comboNameMap, String dim) {
        if (comboNameMap.containsKey(dim)) {
            return comboNameMap.get(dim);
        }
        String comboName = "";
        for (ValueMapItem combo : comboItems) {
            comboNameMap.put(combo.getValue(), combo.getName().getLocaleValue());
            if (combo.getValue().equals(dim)) {
                comboName = combo.getName().getLocaleValue();
            }
        }
        return comboName;
    }

    /**
     * For each entry row, groups its sub-entry rows by cost center master id and reports every id
     * that appears on more than one sub-row. The id comes from benefcostcenter when isbeneficiary
     * is set and from centergroup otherwise. Unlike the other checks it does not stop at the first
     * hit: each offending entry row gets its own message, and the method returns true if any did.
     */
    private boolean verifyRepeatEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        boolean isBeneficiary = dataEntity.getBoolean("isbeneficiary");
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
        int rowIndex = 1;
        boolean isRepeat = false;
        for (DynamicObject entry : entrys) {
            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
            // sub-entry row numbers grouped by beneficiary cost center
            Map<Long, List<String>> entryMapIndex = new HashMap<>(16);
            int subRowIndex = 1;
            for (DynamicObject subentry : subEntrys) {
                long costCenterId = isBeneficiary ? subentry.getLong("benefcostcenter.masterid") : subentry.getLong("centergroup.masterid");
                // Sub-rows with no center (id 0) are left out of the grouping, so several blank
                // rows never count as duplicates.
                if (costCenterId != 0L) {
                    entryMapIndex.computeIfAbsent(costCenterId, s -> new ArrayList<>()).add(String.valueOf(subRowIndex));
                }
                // Sub-row numbers are 1-based and advance even for skipped blank rows, so reported
                // numbers match the rows shown to the user.
                subRowIndex++;
            }
            // Example: sub-rows 1 and 3 share one center, and 2 and 4 share another. sb becomes
            // "1，3，2，4，", with group order following HashMap iteration, and the trailing
            // full-width comma is cut off before formatting.
            StringBuffer sb = new StringBuffer();
            if (entryMapIndex.size() > 0) {
                Iterator<List<String>> iterator = entryMapIndex.values().iterator();
                while (iterator.hasNext()) {
                    List<String> indexList = iterator.next();
                    if (indexList.size() > 1) {
                        indexList.forEach(s -> sb.append(s).append("，"));
                    }
                }
            }
            if (StringUtils.isNotBlank(sb.toString())) {
                // The expense item number goes into the message, or "" when the entry row has
                // none.
                String expenseItem = "";
                if (entry.getDynamicObject("expenseitem") != null) {
                    expenseItem = entry.getDynamicObject("expenseitem").getString("number");
                }
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("分配标准设置第%1$s行费用项目“%2$s”对应的收益方第%3$s行成本中心重复，请确认。", "MfgFeeAllocStdSaveValidator_29", "macc-sca-form", new Object[0]), Integer.valueOf(rowIndex), expenseItem, sb.substring(0, sb.length() - 1)));
                isRepeat = true;
            }
            rowIndex++;
        }
        return isRepeat;
    }

    /**
     * Matches the allocation type against the header cost center's orgduty id. Basic production
     * requires id 4 and assist production requires 5, while non-production rejects both 4 and 5.
     * Other types, and a bill without a cost center, pass. Example: assist production with orgduty
     * 4 fails.
     */
    private boolean verifyAllocMethod(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
        String allocMold = dataEntity.getString("allocmold");
        if (costCenter != null) {
            Long orgduty = costCenter.getLong("orgduty.id");
            boolean isNotMatch = false;
            if (ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold) && orgduty.longValue() != 4) {
                isNotMatch = true;
            } else if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold) && orgduty.longValue() != 5) {
                isNotMatch = true;
            } else if (ScaAllocEnum.NON_PRODUCT_ALLOC.getValue().equals(allocMold) && (orgduty.longValue() == 4 || orgduty.longValue() == 5)) {
                isNotMatch = true;
            }
            if (isNotMatch) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("分配类型与成本中心不匹配，请确认。", "MfgFeeAllocStdSaveValidator_0", "macc-sca-form", new Object[0]));
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Decides whether manuorg is required or forbidden. The per-org answer is cached in
     * enableManorgMap, keyed by org only, although the cost accounts are fetched with the bill's
     * appnum. The answer is true as soon as one cost account of the org has multi-factory enabled,
     * and false otherwise.
     */
    private boolean verifyManuorg(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity, Map<Long, Boolean> enableManorgMap) {
        Long orgId = dataEntity.getLong("org.id");
        if (!enableManorgMap.containsKey(orgId)) {
            String appNum = dataEntity.getString("appnum");
            DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, true, appNum);
            String appName = AppIdHelper.getAppName(appNum);
            // With no cost accounts, the method adds an error and returns before caching. The next
            // bill of the same org queries again and fails the same way.
            if (costAccounts.isEmpty()) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前核算组织未启用%s或成本账薄未结束初始化。", "MfgFeeAllocStdSaveValidator_27", "macc-sca-form", new Object[0]), appName));
                return true;
            }
            Iterator it = costAccounts.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                DynamicObject obj = (DynamicObject) it.next();
                if (CostAccountHelper.isEnableMulFactory(obj.getLong("id"))) {
                    enableManorgMap.put(orgId, Boolean.TRUE);
                    break;
                }
            }
            // Reached with no entry only when the loop found no multi-factory account, so the org
            // is cached as false.
            if (!enableManorgMap.containsKey(orgId)) {
                enableManorgMap.put(orgId, Boolean.FALSE);
            }
        }
        Long manuorgId = dataEntity.getLong("manuorg.id");
        // When multi-factory is enabled, manuorg must be nonzero. When it is not, manuorg must be
        // missing or ≤ 0, so any positive id fails.
        if (enableManorgMap.get(orgId).booleanValue()) {
            if (manuorgId == null || manuorgId.longValue() == 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("核算组织与成本账簿组合下启用多工厂，生产组织必录。", "MfgFeeAllocStdSaveValidator_1", "macc-sca-form", new Object[0]));
                return true;
            }
            return false;
        } else if (manuorgId == null || manuorgId.longValue() <= 0) {
            return false;
        } else {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("核算组织与成本账簿组合下未启用多工厂，生产组织必须为空。", "MfgFeeAllocStdSaveValidator_2", "macc-sca-form", new Object[0]));
            return true;
        }
    }

    /**
     * Rejects a new bill, whose id reads as the string "0", when its billno already exists within
     * the same appnum. This applies only to save and submit; for audit or any other key a clash
     * passes. Bills already stored skip the check, so editing one never collides with itself.
     */
    private boolean verifyBillNumber(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String billno = dataEntity.getString("billno");
        QFilter billnoFilter = new QFilter("billno", "=", billno);
        billnoFilter.and("appnum", "=", dataEntity.getString("appnum"));
        Boolean isExist = QueryServiceHelper.exists("sca_mfgfeeallocstdnew", new QFilter[]{billnoFilter});
        if (isExist.booleanValue() && "0".equals(dataEntity.getString("id"))) {
            if ("submit".equals(getOperateKey())) {
                addErrorMessage(extendedDataEntity, String.format(String.format(ResManager.loadKDString("编号【%s】分配标准已存在，不允许提交。", "MfgFeeAllocStdSaveValidator_30", "macc-sca-form", new Object[0]), billno)));
                return true;
            } else if ("save".equals(getOperateKey())) {
                addErrorMessage(extendedDataEntity, String.format(String.format(ResManager.loadKDString("编号【%s】分配标准已存在，不允许保存。", "MfgFeeAllocStdSaveValidator_31", "macc-sca-form", new Object[0]), billno)));
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the set of cost centers this bill covers and fails when any of them is already taken.
     * A center is taken by a stored sender bill, by a stored bill on a cost center group
     * containing it, or by an earlier bill in the same batch. One message is added per clashing
     * center.
     */
    private boolean verifyMfgFeeAllocStd(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity, Set<String> excludeKeys) {
        long orgId = dataEntity.getLong("org.id");
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        Set<Long> costCenterIds = new HashSet<>(10);
        // A sender bill contributes only its header cost center. Otherwise every member of its
        // cost center group is checked.
        if (dataEntity.getBoolean("issender")) {
            costCenterIds.add(dataEntity.getLong("costcenter.id"));
        } else {
            long centerGroupId = dataEntity.getLong("costcentergroup.id");
            QFilter qFilter = new QFilter("id", "=", Long.valueOf(centerGroupId));
            DynamicObjectCollection costCenters = QueryServiceHelper.query("cad_costcentergroup", "id, entryentity.costcenter as costcenter", qFilter.toArray());
            costCenters.forEach(s -> {
                costCenterIds.add(Long.valueOf(s.getLong("costcenter")));
            });
        }
        Long manuorgId = dataEntity.getLong("manuorg.id");
        Long id = dataEntity.getLong("id");
        // Finds audited (status C), enabled and currently effective cost center groups in the same
        // org and manuorg that contain any of these centers.
        QFilter manuorgFilter = new QFilter("manuorg", "=", manuorgId);
        QFilter centerGroupFilter = new QFilter("entryentity.costcenter", "in", costCenterIds);
        centerGroupFilter.and(getEffectDateFilter());
        QFilter statusFilter = new QFilter("status", "=", "C");
        statusFilter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection costCenterGroups = QueryServiceHelper.query("cad_costcentergroup", "id", new QFilter[]{orgFilter, manuorgFilter, centerGroupFilter, statusFilter});
        Set<Long> centerGroups = new HashSet<>(16);
        costCenterGroups.forEach(s -> {
            centerGroups.add(Long.valueOf(s.getLong("id")));
        });
        String appNum = dataEntity.getString("appnum");
        // Computed once for the whole bill. When true, every center in the loop below yields an
        // error, whatever its own status.
        boolean isExistBillByGroup = isExistBillByGroup(centerGroups, orgId, manuorgId, id, appNum);
        boolean isExit = false;
        for (Long costcenterId : costCenterIds) {
            // Key example: center 101, org 1, manuorg 0 gives "101@1@0". The key is added after
            // the check, whether or not it clashed, so a second bill in the batch with the same
            // combination fails even when no stored bill exists.
            String key = String.format("%s@%s@%s", costcenterId, Long.valueOf(orgId), manuorgId);
            boolean isExistBill = isExistBill(costcenterId, orgId, manuorgId, id, appNum);
            if (isExistBill || excludeKeys.contains(key) || isExistBillByGroup) {
                isExit = true;
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("当前核算组织", "MfgFeeAllocStdSaveValidator_5", "macc-sca-form", new Object[0]));
                if (manuorgId != null && manuorgId.longValue() > 0) {
                    sb.append(ResManager.loadKDString("+生产组织", "MfgFeeAllocStdSaveValidator_6", "macc-sca-form", new Object[0]));
                }
                // Only positive center ids are looked up, and the center's number and name are
                // added to the message.
                if (costcenterId != null && costcenterId.longValue() > 0) {
                    QFilter costCenterFilter = new QFilter("id", "=", costcenterId);
                    DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "id, number, name", costCenterFilter.toArray());
                    sb.append(String.format(ResManager.loadKDString("+成本中心【%1$s/%2$s】", "MfgFeeAllocStdSaveValidator_28", "macc-sca-form", new Object[0]), costCenter.getString("number"), costCenter.getString("name")));
                }
                if (sb.length() > 6) {
                    sb.append(ResManager.loadKDString("组合下", "MfgFeeAllocStdSaveValidator_8", "macc-sca-form", new Object[0]));
                }
                sb.append(ResManager.loadKDString("已经维护了制造费用分配标准。", "MfgFeeAllocStdSaveValidator_9", "macc-sca-form", new Object[0]));
                String operate = "";
                // The failure prefix depends on the operation key. Any key other than audit, save
                // or submit leaves the prefix empty.
                switch (getOperateKey()) {
                    case "audit":
                        operate = ResManager.loadKDString("审核失败。", "MfgFeeAllocStdSaveValidator_12", "macc-sca-form", new Object[0]);
                        break;
                    case "save":
                        operate = ResManager.loadKDString("保存失败。", "MfgFeeAllocStdSaveValidator_10", "macc-sca-form", new Object[0]);
                        break;
                    case "submit":
                        operate = ResManager.loadKDString("提交失败。", "MfgFeeAllocStdSaveValidator_11", "macc-sca-form", new Object[0]);
                        break;
                }
                String errorTips = ResManager.loadKDString(operate + sb, "MatAllocStdSaveOp_2", "MfgFeeAllocStdSaveValidator_13", new Object[0]);
                addErrorMessage(extendedDataEntity, errorTips);
            }
            excludeKeys.add(key);
        }
        return isExit;
    }

    /**
     * True when another non-draft (billstatus not A) sender bill in the same org, manuorg and
     * appnum already uses this cost center. The id filter keeps the bill being validated from
     * matching itself.
     */
    private boolean isExistBill(Long costCenterId, long orgId, Long manuorgId, Long id, String appNum) {
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter costCenterFilter = new QFilter("costcenter.id", "=", costCenterId);
        costCenterFilter.and("issender", "=", Boolean.TRUE);
        QFilter billStatusFilter = new QFilter("billstatus", "!=", "A");
        QFilter manuorgFilter = new QFilter("manuorg", "=", manuorgId);
        QFilter idFilter = new QFilter("id", "not in", id);
        QFilter appNumFilter = new QFilter("appnum", "=", appNum);
        return QueryServiceHelper.exists("sca_mfgfeeallocstdnew", new QFilter[]{costCenterFilter, billStatusFilter, orgFilter, manuorgFilter, idFilter, appNumFilter});
    }

    /**
     * Effective means effectdate ≤ now < expdate. A group expiring exactly at the current time no
     * longer counts.
     */
    private QFilter getEffectDateFilter() {
        Date date = new Date();
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    /**
     * Same idea as isExistBill, but matched on the bill's costcentergroup. Returns true when a
     * non-draft bill with a different id, in the same org, manuorg and appnum, uses one of the
     * given groups.
     */
    private boolean isExistBillByGroup(Set<Long> centerGroupId, long orgid, Long manuOrg, Long id, String appNum) {
        QFilter centerGroupFilter = new QFilter("costcentergroup.id", "in", centerGroupId);
        QFilter billStatusFilter = new QFilter("billstatus", "!=", "A");
        QFilter orgFilter = new QFilter("org.id", "=", Long.valueOf(orgid));
        QFilter manuOrgFilter = new QFilter("manuorg.id", "=", manuOrg);
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter appNumFilter = new QFilter("appnum", "=", appNum);
        return QueryServiceHelper.exists("sca_mfgfeeallocstdnew", new QFilter[]{centerGroupFilter, billStatusFilter, orgFilter, manuOrgFilter, idFilter, appNumFilter});
    }

    /**
     * Only basic and assist production require a header object: a cost center when issender is
     * set, and a cost center group otherwise. Non-production and other types pass. The message
     * names the allocation type and the missing field.
     */
    private boolean verifyCostCenter(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String tip;
        String allocMold = dataEntity.getString("allocmold");
        if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold) || ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold)) {
            boolean isSender = dataEntity.getBoolean("issender");
            DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
            DynamicObject costCenterGroup = dataEntity.getDynamicObject("costcentergroup");
            if ((isSender && costCenter == null) || (!isSender && costCenterGroup == null)) {
                if (isSender) {
                    tip = ResManager.loadKDString("成本中心", "MfgFeeAllocStdSaveValidator_14", "macc-sca-form", new Object[0]);
                } else {
                    tip = ResManager.loadKDString("成本中心组", "MfgFeeAllocStdSaveValidator_15", "macc-sca-form", new Object[0]);
                }
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。当前分配类型为%1$s，%2$s必录。", "MfgFeeAllocStdSaveValidator_16", "macc-sca-form", new Object[0]), ScaAllocEnum.getName(allocMold), tip));
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Assist production must have exactly one entry row, so both zero rows and two or more rows
     * fail. Every other type passes.
     */
    private boolean verifyAuxEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String allocMold = dataEntity.getString("allocmold");
        if (!ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold) || dataEntity.getDynamicObjectCollection("entryentity").size() == 1) {
            return false;
        }
        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。分配类型为辅助生产分配时，分配标准锁定为一行。", "MfgFeeAllocStdSaveValidator_17", "macc-sca-form", new Object[0]), ScaAllocEnum.getName(allocMold)));
        return true;
    }

    /**
     * Applies only when rows are keyed by cost sub-element (isexpense false). The first
     * sub-element id seen twice across entry rows stops the scan with a single error.
     */
    private boolean verifySubElementEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        boolean isExpense = dataEntity.getBoolean("isexpense");
        if (!isExpense) {
            Set<Long> subElementIds = new HashSet<>(16);
            DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
            Iterator it = entryCollect.iterator();
            while (it.hasNext()) {
                DynamicObject entry = (DynamicObject) it.next();
                long subelementId = entry.getLong("subelement.id");
                if (subElementIds.contains(Long.valueOf(subelementId))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("导入失败。成本子要素维护重复。", "MfgFeeAllocStdSaveValidator_33", "macc-sca-form", new Object[0]));
                    return true;
                }
                subElementIds.add(Long.valueOf(subelementId));
            }
            return false;
        }
        return false;
    }

    /**
     * Every entry row needs a cost driver plus either an expense item (when isexpense) or a
     * sub-element. The message format is chosen by the same flag and takes the 1-based number of
     * the first failing row. Example: rows 1 and 2 are filled and row 3 has no cost driver, so row
     * 3 is reported and the scan stops.
     */
    private boolean verifyMustInputEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String errorTipFormat;
        boolean isExpense = dataEntity.getBoolean("isexpense");
        int index = 1;
        if (isExpense) {
            errorTipFormat = ResManager.loadKDString("保存失败。请维护第%s行费用项目/分配标准。", "MfgFeeAllocStdSaveValidator_19", "macc-sca-form", new Object[0]);
        } else {
            errorTipFormat = ResManager.loadKDString("保存失败。请维护第%s行成本子要素/分配标准。", "MfgFeeAllocStdSaveValidator_20", "macc-sca-form", new Object[0]);
        }
        String errorTip = String.format(errorTipFormat, Integer.valueOf(index));
        DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
        // An empty entry collection is reported with the row-1 message built above.
        if (CadEmptyUtils.isEmpty(entryCollect)) {
            addErrorMessage(extendedDataEntity, errorTip);
            return true;
        }
        Iterator it = entryCollect.iterator();
        while (it.hasNext()) {
            DynamicObject entry = (DynamicObject) it.next();
            long costDriverId = entry.getLong("costdriver.id");
            if (isExpense) {
                long expenseitemId = entry.getLong("expenseitem.id");
                if (CadEmptyUtils.isEmpty(Long.valueOf(expenseitemId)) || CadEmptyUtils.isEmpty(Long.valueOf(costDriverId))) {
                    addErrorMessage(extendedDataEntity, String.format(errorTipFormat, Integer.valueOf(index)));
                    return true;
                }
            } else {
                long subelementId = entry.getLong("subelement.id");
                if (CadEmptyUtils.isEmpty(Long.valueOf(subelementId)) || CadEmptyUtils.isEmpty(Long.valueOf(costDriverId))) {
                    addErrorMessage(extendedDataEntity, String.format(errorTipFormat, Integer.valueOf(index)));
                    return true;
                }
            }
            index++;
        }
        return false;
    }

    /**
     * Reports beneficiary cost centers that lack a manuorg mapping. A center is reported when its
     * orgduty number is "4" or "5", the bill's org has multi-factory enabled, and the center is
     * not in the set returned by OrgHelper.getCenterManuOrgByIds for the bill's appnum.
     */
    private void checkCenter(ExtendedDataEntity[] dataEntities, String operateKey) {
        String tips;
        if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject diyBill = entity.getDataEntity();
                long orgId = diyBill.getLong("org.id");
                String appNum = diyBill.getString("appnum");
                boolean isbeneficiary = diyBill.getBoolean("isbeneficiary");
                // Uses the org-level multi-factory setting, not the cost-account answer cached by
                // verifyManuorg.
                if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                    // Sub-entries of all entry rows are flattened into one list before centers are
                    // collected.
                    List<DynamicObject> subEntries = new ArrayList<>(10);
                    DynamicObjectCollection entrys = diyBill.getDynamicObjectCollection("entryentity");
                    Iterator it = entrys.iterator();
                    while (it.hasNext()) {
                        DynamicObject dynamicObject = (DynamicObject) it.next();
                        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("subentryentity");
                        Iterator subRowIt = dynamicObjectCollection.iterator();
                        while (subRowIt.hasNext()) {
                            DynamicObject subEntry = (DynamicObject) subRowIt.next();
                            subEntries.add(subEntry);
                        }
                    }
                    if (subEntries.size() != 0) {
                        // Keyed by cost center id, so a center repeated across rows or groups is
                        // listed once. Values are either benefcostcenter objects or group-member
                        // query rows, and both expose number and name.
                        Map<Long, DynamicObject> centerMap = new HashMap<>(16);
                        Iterator subEntryIt = subEntries.iterator();
                        while (subEntryIt.hasNext()) {
                            DynamicObject subEntry = (DynamicObject) subEntryIt.next();
                            if (isbeneficiary) {
                                DynamicObject benefCostcenter = subEntry.getDynamicObject("benefcostcenter");
                                if (!CadEmptyUtils.isEmpty(benefCostcenter) && ("4".equals(benefCostcenter.getString("orgduty.number")) || "5".equals(benefCostcenter.getString("orgduty.number")))) {
                                    centerMap.put(Long.valueOf(benefCostcenter.getLong("id")), benefCostcenter);
                                }
                            } else {
                                long centerGroup = subEntry.getLong("centergroup.id");
                                centerGroupConvert(centerGroup, centerMap, orgId);
                            }
                        }
                        Set<Long> centerIds = centerMap.keySet();
                        if (!centerIds.isEmpty()) {
                            Set<Long> centerManuOrgByIds = OrgHelper.getCenterManuOrgByIds(orgId, centerIds, appNum);
                            // Example: two unmapped centers give "【C01/A】；【C02/B】", in HashMap
                            // order. When every center is mapped, the message is blank and no
                            // error is added.
                            StringJoiner joiner = new StringJoiner("；");
                            for (Map.Entry<Long, DynamicObject> centerEntry : centerMap.entrySet()) {
                                Long key = centerEntry.getKey();
                                if (!centerManuOrgByIds.contains(key)) {
                                    DynamicObject value = centerEntry.getValue();
                                    joiner.add("【" + value.getString("number") + "/" + value.getString("name") + "】");
                                }
                            }
                            String message = joiner.toString();
                            if (StringUtils.isNotBlank(message)) {
                                // The text is chosen by operation (submit or audit) and by whether
                                // beneficiaries are single centers or groups. Each bill gets at
                                // most one such message.
                                if ("submit".equals(operateKey)) {
                                    if (isbeneficiary) {
                                        tips = ResManager.loadKDString("提交失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。", "MfgFeeAllocStdSaveValidator_21", "macc-sca-form", new Object[0]);
                                    } else {
                                        tips = ResManager.loadKDString("提交失败。受益成本中心组下成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。", "MfgFeeAllocStdSaveValidator_22", "macc-sca-form", new Object[0]);
                                    }
                                } else if (isbeneficiary) {
                                    tips = ResManager.loadKDString("审核失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。", "MfgFeeAllocStdSaveValidator_23", "macc-sca-form", new Object[0]);
                                } else {
                                    tips = ResManager.loadKDString("审核失败。受益成本中心组下成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。", "MfgFeeAllocStdSaveValidator_24", "macc-sca-form", new Object[0]);
                                }
                                addErrorMessage(entity, ResManager.loadKDString(String.format(tips, message), "DiyCostDriverSaveOpPlugin_3", "MfgFeeAllocStdSaveValidator_25", new Object[0]));
                                continue;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Expands one cost center group of the org into its member centers, with one query row per
     * member carrying the aliases costcenterid, number, name and orgduty. Members whose orgduty
     * number is "4" or "5" are added to centerMap, replacing any entry with the same id. A group
     * outside the org matches no rows and adds nothing.
     */
    private void centerGroupConvert(long centerGroup, Map<Long, DynamicObject> centerMap, long orgId) {
        QFilter qFilter = new QFilter("org", "=", Long.valueOf(orgId));
        qFilter.and("id", "=", Long.valueOf(centerGroup));
        DynamicObjectCollection members = QueryServiceHelper.query("cad_costcentergroup", "entryentity.costcenter as costcenterid,entryentity.costcenter.number as number,entryentity.costcenter.name as name,entryentity.costcenter.orgduty.number as orgduty", qFilter.toArray());
        Iterator it = members.iterator();
        while (it.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject) it.next();
            if ("4".equals(dynamicObject.getString("orgduty")) || "5".equals(dynamicObject.getString("orgduty"))) {
                centerMap.put(Long.valueOf(dynamicObject.getLong("costcenterid")), dynamicObject);
            }
        }
    }
}
