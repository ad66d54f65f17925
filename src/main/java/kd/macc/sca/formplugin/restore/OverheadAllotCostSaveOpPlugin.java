/*
 * Checks and normalises overhead allocation standard bills during save, submit and audit.
 * onPreparePropertys loads the fields that later steps read. The validator checks each bill in
 * turn: custom allocation dimensions must exist on five related bill types, the sender cost center
 * or cost center group must be set, the production organisation must fit the multi-factory
 * setting, the organisation/cost center combination must be unique, the number must be unique for
 * new bills, and entry rows must be complete. realData then clears the unused sender and entry
 * fields. beforeExecuteOperationTransaction swaps expense item ids for master ids.
 */
package kd.macc.sca.formplugin.restore;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造费用分配标准保存插件
 */
public class OverheadAllotCostSaveOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Allocation dimensions exempt from the field-existence check, so they may be chosen even when
     * the related bill types have no field with that key.
     */
    private static final List<String> SYS_ALLOC_DIM = Lists.newArrayList("projectnumber", "tracknumber", "lot");

    /**
     * Adds the header and entry fields that the validator, realData and the transaction step read,
     * so they are loaded for the operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("costcenter");
        fieldKeys.add("manuorg");
        fieldKeys.add("billstatus");
        fieldKeys.add("issender");
        fieldKeys.add("isexpense");
        fieldKeys.add("costcentergroup");
        fieldKeys.add("subelement");
        fieldKeys.add("expenseitem");
        fieldKeys.add("costdriver");
        fieldKeys.add("allocdim");
        fieldKeys.add("appnum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both maps below belong to one validate() call and are shared by every bill in the batch.
        e.getValidators().add(new AbstractValidator() {
            public void validate() {
                // Holds "costcenter@org@manuorg" keys already claimed by earlier bills in this
                // batch. Example: two new bills both on cost center 100, org 1 and manuorg 0: the
                // first adds "100@1@0", and the second is rejected even though neither is stored
                // yet.
                Set<String> excludeKeys = new HashSet<>(this.dataEntities.length);
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                // Caches, per accounting organisation, whether any of its cost books has multiple
                // factories enabled, so verifyManuorg queries each organisation only once.
                Map<Long, Boolean> enableManorgMap = new HashMap<>();

                // Every custom allocation dimension must be a field on each of these five bill
                // types; the last type is used only to read the display names of the dimension
                // options.
                MainEntityType costObjectEntityType = EntityMetadataCache.getDataEntityType("cad_costobject");
                MainEntityType mfgFeeBillEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
                MainEntityType nonProdEntityType = EntityMetadataCache.getDataEntityType("cad_nonprodalloc");
                MainEntityType basicEntityType = EntityMetadataCache.getDataEntityType("cad_basicalloc");
                MainEntityType coEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeeallocco");
                MainEntityType allocStdEntityType = EntityMetadataCache.getDataEntityType("sca_overheadallotcost");

                // If the property is missing, comboItems stays an empty list, and getComboName
                // then returns the blank initial name.
                IDataEntityProperty allocDimProperty = allocStdEntityType.findProperty("allocdim");
                List<ValueMapItem> comboItems = new ArrayList<>();
                if (allocDimProperty != null) {
                    comboItems = ((MulComboProp)allocDimProperty).getComboItems();
                }

                // Filled lazily by getComboName and reused for all bills, mapping each option
                // value to its localised name.
                Map<String, String> comboNameMap = new HashMap<>(4);

                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // The multi-select value is stored as comma-separated keys. The check runs
                    // only when splitting yields more than one part. Example: ",lot,dimA," splits
                    // into "", "lot", "dimA"; the empty part and "lot" are skipped, and only
                    // "dimA" is looked up.
                    String allocDim = dataEntity.getString("allocdim");
                    boolean allocDimCheckPass = true;
                    if (!CadEmptyUtils.isEmpty(allocDim)) {
                        String[] split = allocDim.split(",");
                        if (split != null && split.length > 1) {
                            for (String dimKey : split) {
                                if (!CadEmptyUtils.isEmpty(dimKey) && !OverheadAllotCostSaveOpPlugin.SYS_ALLOC_DIM.contains(dimKey)) {
                                    String allocDimShowName = OverheadAllotCostSaveOpPlugin.this.getComboName(comboItems, comboNameMap, dimKey);
                                    // Each bill type without the field adds its own error, so one
                                    // dimension can produce up to five messages; any failure skips
                                    // every later check for this bill.
                                    if (costObjectEntityType.findProperty(dimKey) == null) {
                                        allocDimCheckPass = false;
                                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("成本核算对象单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度不允许设置%3$s维度。", "OverheadAllotCostSaveOpPlugin_26", "macc-sca-form", new Object[0]), dimKey, allocDimShowName, allocDimShowName));
                                    }

                                    if (mfgFeeBillEntityType.findProperty(dimKey) == null) {
                                        allocDimCheckPass = false;
                                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("制造费用归集单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度不允许设置%3$s维度。", "OverheadAllotCostSaveOpPlugin_27", "macc-sca-form", new Object[0]), dimKey, allocDimShowName, allocDimShowName));
                                    }

                                    if (nonProdEntityType.findProperty(dimKey) == null) {
                                        allocDimCheckPass = false;
                                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("非生产分配单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度不允许设置%3$s维度。", "OverheadAllotCostSaveOpPlugin_28", "macc-sca-form", new Object[0]), dimKey, allocDimShowName, allocDimShowName));
                                    }

                                    if (basicEntityType.findProperty(dimKey) == null) {
                                        allocDimCheckPass = false;
                                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("基本生产分配单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度不允许设置%3$s维度。", "OverheadAllotCostSaveOpPlugin_29", "macc-sca-form", new Object[0]), dimKey, allocDimShowName, allocDimShowName));
                                    }

                                    if (coEntityType.findProperty(dimKey) == null) {
                                        allocDimCheckPass = false;
                                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("成本中心内分配单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度不允许设置%3$s维度。", "OverheadAllotCostSaveOpPlugin_25", "macc-sca-form", new Object[0]), dimKey, allocDimShowName, allocDimShowName));
                                    }
                                }
                            }
                        }
                    }

                    // Skips all later checks for this bill, though realData still runs on it after
                    // the loop.
                    if (!allocDimCheckPass) {
                        continue;
                    }

                    Long id = dataEntity.getLong("id");
                    String billno = dataEntity.getString("billno");
                    boolean isSender = dataEntity.getBoolean("issender");
                    Set<Long> costCenterIds = new HashSet<>(16);
                    // A sender set by cost center contributes one id; a sender set by cost center
                    // group is expanded into the cost centers listed on that group's entries.
                    if (isSender) {
                        if (dataEntity.get("costcenter") == null) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("按成本中心设置发送方，成本中心不允许为空。", "OverheadAllotCostSaveOpPlugin_15", "macc-sca-form", new Object[0]));
                            continue;
                        }

                        costCenterIds.add(dataEntity.getLong("costcenter.id"));
                    } else {
                        if (dataEntity.get("costcentergroup") == null) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("按成本中心组设置发送方，成本中心组不允许为空。", "OverheadAllotCostSaveOpPlugin_16", "macc-sca-form", new Object[0]));
                            continue;
                        }

                        long centerGroupId = dataEntity.getLong("costcentergroup.id");
                        QFilter qFilter = new QFilter("id", "=", centerGroupId);
                        // Returns one row per group entry, so the set collects every cost center
                        // in the group.
                        DynamicObjectCollection costCenters = QueryServiceHelper.query("cad_costcentergroup", "id, entryentity.costcenter as costcenter", qFilter.toArray());
                        costCenters.forEach((s) -> costCenterIds.add(s.getLong("costcenter")));
                    }

                    // 校验生产组织必录
                    if ("save".equals(getOperateKey()) || "submit".equals(getOperateKey())) {
                        this.verifyManuorg(extendedDataEntity, dataEntity, enableManorgMap);
                    }

                    // Uniqueness is checked only on submit and audit. It covers other bills per
                    // cost center, and also audited (status "C"), enabled cost center groups of
                    // the same org and manuorg that are in effect now and contain any of these
                    // cost centers.
                    if ("submit".equals(getOperateKey()) || "audit".equals(getOperateKey())) {
                        Long orgid = dataEntity.getLong("org.id");
                        Long manuOrgid = dataEntity.getLong("manuorg.id");

                        QFilter qFilter = new QFilter("org", "=", orgid);
                        qFilter.and("manuorg", "=", manuOrgid);
                        qFilter.and("entryentity.costcenter", "in", costCenterIds);
                        qFilter.and(OverheadAllotCostSaveOpPlugin.this.getEffectDateFilter());

                        QFilter statusFilter = new QFilter("status", "=", "C");
                        statusFilter.and("enable", "=", true);

                        DynamicObjectCollection costCenterGroups = QueryServiceHelper.query("cad_costcentergroup", "id",
                            new QFilter[] {qFilter, statusFilter});

                        Set<Long> centerGroups = new HashSet<>(16);
                        costCenterGroups.forEach((s) -> centerGroups.add(s.getLong("id")));

                        String appNum = dataEntity.getString("appnum");

                        // Computed once for the whole bill. When true, every cost center of the
                        // bill gets the duplicate error.
                        boolean isExistBillByGroup = OverheadAllotCostSaveOpPlugin.this.isExistBillByGroup(centerGroups, orgid, manuOrgid, id, appNum);

                        // One error is added for each conflicting cost center, whether the
                        // conflict is a stored bill, a group bill, or an earlier bill in this
                        // batch.
                        for (Long costcenterId : costCenterIds) {
                            String key = String.format("%s@%s@%s", costcenterId, orgid, manuOrgid);
                            boolean isExist = OverheadAllotCostSaveOpPlugin.this.isExistBill(costcenterId, orgid, manuOrgid, id, appNum);
                            if (isExist || excludeKeys.contains(key) || isExistBillByGroup) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(ResManager.loadKDString("当前核算组织", "OverheadAllotCostSaveOpPlugin_0", "macc-sca-form", new Object[0]));
                                if (manuOrgid != null && manuOrgid > 0L) {
                                    sb.append(ResManager.loadKDString("+生产组织", "OverheadAllotCostSaveOpPlugin_1", "macc-sca-form", new Object[0]));
                                }

                                if (costcenterId != null && costcenterId > 0L) {
                                    QFilter costCenterFilter = new QFilter("id", "=", costcenterId);
                                    // Looks up the number and name only to build the message text.
                                    DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "id, number, name", costCenterFilter.toArray());
                                    sb.append(String.format(ResManager.loadKDString("+成本中心【%1$s/%2$s】", "OverheadAllotCostSaveOpPlugin_13", "macc-sca-form", new Object[0]), costCenter.getString("number"), costCenter.getString("name")));
                                }

                                if (sb.length() > 6) {
                                    sb.append(ResManager.loadKDString("组合下", "OverheadAllotCostSaveOpPlugin_3", "macc-sca-form", new Object[0]));
                                }

                                sb.append(ResManager.loadKDString("已经维护了制造费用分配标准。", "OverheadAllotCostSaveOpPlugin_4", "macc-sca-form", new Object[0]));
                                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("操作失败。%s", "OverheadAllotCostSaveOpPlugin_5", "macc-sca-form", new Object[0]), sb.toString()));
                            }

                            // The key is recorded even when an error was reported, so later bills
                            // in the batch with the same combination are also rejected.
                            excludeKeys.add(key);
                        }
                    }

                    // A bill not yet stored has id "0". Only then is its number checked against
                    // stored bills of any status; audit is not checked.
                    if ("0".equals(dataEntity.getString("id"))) {
                        boolean isExist = OverheadAllotCostSaveOpPlugin.this.isExistBill(billno);
                        if (isExist && "submit".equals(getOperateKey())) {
                            this.addErrorMessage(extendedDataEntity, String.format(String.format(ResManager.loadKDString("编号【%s】分配标准已存在，不允许提交。", "OverheadAllotCostSaveOpPlugin_17", "macc-sca-form", new Object[0]), billno)));
                        }

                        if (isExist && "save".equals(getOperateKey())) {
                            this.addErrorMessage(extendedDataEntity, String.format(String.format(ResManager.loadKDString("编号【%s】分配标准已存在，不允许保存。", "OverheadAllotCostSaveOpPlugin_18", "macc-sca-form", new Object[0]), billno)));
                        }
                    }

                    boolean isExpense = dataEntity.getBoolean("isexpense");
                    // When entries are by cost subelement, each repeat of a subelement adds an
                    // error. Example: subelements 5, 7, 5 give one error, at the third row.
                    if (!isExpense) {
                        Set<Long> subElementIds = new HashSet<>(16);
                        DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entryCollect) {
                            long subelementId = entry.getLong("subelement.id");
                            if (subElementIds.contains(subelementId)) {
                                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("导入失败。成本子要素维护重复。", "OverheadAllotCostSaveOpPlugin_20", "macc-sca-form", new Object[0]));
                            }

                            subElementIds.add(subelementId);
                        }
                    }

                    // Row numbers in messages are 1-based and follow entry order.
                    int index = 1;
                    String errorTipFormat;
                    if (isExpense) {
                        errorTipFormat = ResManager.loadKDString("保存失败。请维护第%s行费用项目/分配标准。", "OverheadAllotCostSaveOpPlugin_9", "macc-sca-form", new Object[0]);
                    } else {
                        errorTipFormat = ResManager.loadKDString("保存失败。请维护第%s行成本子要素/分配标准。", "OverheadAllotCostSaveOpPlugin_10", "macc-sca-form", new Object[0]);
                    }
                    // Used only when there are no entries, so the message then points at row 1.
                    String errorTip = String.format(errorTipFormat, index);

                    DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
                    if (CadEmptyUtils.isEmpty(entryCollect)) {
                        this.addErrorMessage(extendedDataEntity, errorTip);
                    }

                    // Each row needs a cost driver plus either an expense item or a subelement,
                    // depending on isexpense; rows failing CadEmptyUtils.isEmpty on either id get
                    // an error naming the row.
                    for (DynamicObject entry : entryCollect) {
                        long costDriverId = entry.getLong("costdriver.id");
                        if (isExpense) {
                            long expenseitemId = entry.getLong("expenseitem.id");
                            if (CadEmptyUtils.isEmpty(Long.valueOf(expenseitemId)) || CadEmptyUtils.isEmpty(Long.valueOf(costDriverId))) {
                                this.addErrorMessage(extendedDataEntity, String.format(errorTipFormat, index));
                            }
                        } else {
                            long subelementId = entry.getLong("subelement.id");
                            if (CadEmptyUtils.isEmpty(Long.valueOf(subelementId)) || CadEmptyUtils.isEmpty(Long.valueOf(costDriverId))) {
                                this.addErrorMessage(extendedDataEntity, String.format(errorTipFormat, index));
                            }
                        }
                        index++;
                    }
                }

                // Runs on every bill in the batch, including those with errors, and changes the
                // bills during validation.
                OverheadAllotCostSaveOpPlugin.this.realData(dataEntities);
            }

            /**
             * 校验生产组织：核算组织下有成本账簿启用多工厂时生产组织必录，否则生产组织必须为空。
             * 
             * @param extendedDataEntity
             * @param dataEntity 分配标准单据
             * @param enableManorgMap 核算组织是否启用多工厂的缓存
             * @return 校验不通过时返回 true
             */
            private boolean verifyManuorg(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity, Map<Long, Boolean> enableManorgMap) {
                // Computes and caches the multi-factory flag the first time an org is seen.
                Long orgId = dataEntity.getLong("org.id");
                if (!enableManorgMap.containsKey(orgId)) {
                    String appId = dataEntity.getString("appnum");
                    DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, true, appId);
                    String appName = AppIdHelper.getAppName(appId);
                    // With no started cost books, the error is returned before anything is cached,
                    // so each bill of this org queries the cost books again.
                    if (costAccounts.isEmpty()) {
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前核算组织未启用%s或成本账薄未结束初始化。", "OverheadAllotCostSaveOpPlugin_14", "macc-sca-form", new Object[0]), appName));
                        return true;
                    }
                    // 判断是否有成本账簿启用多工厂
                    for (DynamicObject obj : costAccounts) {
                        // The first cost book with multiple factories enabled is enough to mark
                        // the organisation; the rest are not checked.
                        if (CostAccountHelper.isEnableMulFactory(obj.getLong("id"))) {
                            enableManorgMap.put(orgId, true);
                            break;
                        }
                    }
                    // 均未启用多工厂
                    if (!enableManorgMap.containsKey(orgId)) {
                        enableManorgMap.put(orgId, false);
                    }
                }
                Long manuorgId = dataEntity.getLong("manuorg.id");
                // 启用多工厂时生产组织必录，否则生产组织必须为空。
                if (enableManorgMap.get(orgId)) {
                    if (manuorgId == null || manuorgId == 0) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("核算组织与成本账簿组合下启用多工厂，生产组织必录。", "OverheadAllotCostSaveOpPlugin_11", "macc-sca-form", new Object[0]));
                        return true;
                    }
                } else {
                    if (manuorgId != null && manuorgId > 0) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("核算组织与成本账簿组合下未启用多工厂，生产组织必须为空。", "OverheadAllotCostSaveOpPlugin_12", "macc-sca-form", new Object[0]));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns the localised name of the option for dimKey. On a cache miss, it scans all options
     * once and caches every value-to-name pair, so later misses for other keys are served from the
     * map.
     */
    private String getComboName(List<ValueMapItem> comboItems, Map<String, String> comboNameMap, String dimKey) {

        if (comboNameMap.containsKey(dimKey)) {
            return comboNameMap.get(dimKey);
        }
        String comboName = "";
        for (ValueMapItem combo : comboItems) {
            comboNameMap.put(combo.getValue(), combo.getName().getLocaleValue());
            if (combo.getValue().equals(dimKey)) {
                comboName = combo.getName().getLocaleValue();
            }
        }
        return comboName;
    }

    /**
     * Runs after validation, when realData has already cleared expense items on subelement-based
     * entries.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Collects expense item ids from every entry of every bill so that a single helper call
        // can resolve them all.
        List<Long> expenseitemIdList = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                expenseitemIdList.add(entry.getLong("expenseitem.id"));
            }
        }
        // key：费用项目id，value：费用项目Masterid
        Map<Long, Long> expenseitemMap = MfgfeeBillImportHelper.expenseitemIdToMasterId(expenseitemIdList);

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                // 保存时使用masterid
                Long expenseitemMasterId = expenseitemMap.get(entry.getLong("expenseitem.id"));
                if (!CadEmptyUtils.isEmpty(expenseitemMasterId)) {
                    entry.set("expenseitem_id", expenseitemMasterId);
                }
            }
        }
    }

    /**
     * Matches records in effect now: effectdate at or before the current time and expdate strictly
     * after it.
     */
    private QFilter getEffectDateFilter() {
        Date date = new Date();
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    /**
     * Matches any stored bill with this number, whatever its status.
     */
    private boolean isExistBill(String billno) {
        QFilter billnoFilter = new QFilter("billno", "=", billno);
        return QueryServiceHelper.exists("sca_overheadallotcost", new QFilter[] {billnoFilter});
    }

    /**
     * Looks for another bill (id differs from the current one) not in status "A" with the same
     * cost center, org, manuorg and application number. For a new bill the id is 0, so every
     * stored bill counts.
     */
    private boolean isExistBill(Long costcenterId, long orgid, Long manuOrg, Long id, String appnum) {
        QFilter costCenterFilter = new QFilter("costcenter.id", "=", costcenterId);
        QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
        QFilter orgFilter = new QFilter("org.id", "=", orgid);
        QFilter manuOrgFilter = new QFilter("manuorg.id", "=", manuOrg);
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter appnumFilter = new QFilter("appnum", "=", appnum);
        return QueryServiceHelper.exists("sca_overheadallotcost",
            new QFilter[] {costCenterFilter, billstatusFilter, orgFilter, manuOrgFilter, idFilter, appnumFilter});
    }

    /**
     * Same test as isExistBill, but matching bills whose sender is any of the given cost center
     * groups.
     */
    private boolean isExistBillByGroup(Set<Long> centerGroupIds, long orgid, Long manuOrg, Long id, String appnum) {
        QFilter costCenterGroupFilter = new QFilter("costcentergroup.id", "in", centerGroupIds);
        QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
        QFilter orgFilter = new QFilter("org.id", "=", orgid);
        QFilter manuOrgFilter = new QFilter("manuorg.id", "=", manuOrg);
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter appnumFilter = new QFilter("appnum", "=", appnum);
        return QueryServiceHelper.exists("sca_overheadallotcost",
            new QFilter[] {costCenterGroupFilter, billstatusFilter, orgFilter, manuOrgFilter, idFilter, appnumFilter});
    }

    /**
     * Keeps only the fields that match the chosen modes: a cost center sender drops the group, and
     * a group sender drops the cost center. Expense-based entries drop the subelement, and
     * subelement-based entries drop the expense item.
     */
    private void realData(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            boolean issender = bill.getBoolean("issender");
            boolean isexpense = bill.getBoolean("isexpense");
            if (issender) {
                bill.set("costcentergroup", null);
            } else {
                bill.set("costcenter", null);
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                if (isexpense) {
                    entry.set("subelement", null);
                } else {
                    entry.set("expenseitem", null);
                }
            }
        }
    }
}
