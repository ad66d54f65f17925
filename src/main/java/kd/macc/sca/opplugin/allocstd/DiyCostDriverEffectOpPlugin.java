/*
 * Turns custom cost driver bills that are in status A into effective records (status E), assigning
 * their effective and expiry periods and dates. onPreparePropertys loads the header and entry
 * fields that the rest of the code reads. The validator added in onAddValidators does all the work
 * for each bill, so status changes and the saves and deletes of related records happen during
 * validation. When the org has per-org effect enabled, bills are linked into a chain by sourceid,
 * and other records in that chain are shortened, expired or deleted around the current period.
 * Otherwise a bill that matches an existing effective record is rejected, and the rest take effect
 * from the cost account's start period; getQFilter supplies the match criteria for both the chain
 * lookup and that duplicate check.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 自定义动因生效操作插件<br>
 *
 */
public class DiyCostDriverEffectOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Registers every header field the validator and getQFilter read, so that they are present in
     * the data package handed to the operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // 数据包中增加指定字段
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("costaccount");
        fieldKeys.add("sourceid");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("effectstatus");
        fieldKeys.add("effectperiod");
        fieldKeys.add("expperiod");
        fieldKeys.add("costdriver");
        fieldKeys.add("costcenter");
        fieldKeys.add("materialgroupstd");
        fieldKeys.add("entryentity");

        // 分录数据包字段
        fieldKeys.add("entryentity.benefcostcenter");
        fieldKeys.add("entryentity.costobject");
        fieldKeys.add("entryentity.matnum");
        fieldKeys.add("entryentity.matauxpty");
        fieldKeys.add("entryentity.materialgroup");
        // 业务应用
        fieldKeys.add("appnum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validator with side effects: besides reporting errors, it sets periods and dates on each
        // passing bill and saves it, and may update or delete other sca_diycostdriver records.
        e.addValidator(new AbstractValidator() {

            public void validate() {

                // 单据信息
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Each bill is handled on its own; a skip or error on one bill does not stop the
                // others.
                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject dataEntity = entity.getDataEntity();

                    // Default effective and expiry dates, kept unless a branch below replaces
                    // them; in the non-per-org path they are kept unchanged.
                    Date effectDate = DateUtils.getDefaultEffectDate();
                    Date expDate = DateUtils.getDeFaultExpDate();

                    // Every bill that reaches the final save is set to E.
                    String effectStatus = "E";
                    // 必要信息为空
                    DynamicObject accountOrg = (DynamicObject)dataEntity.get("org");
                    DynamicObject costAccount = (DynamicObject)dataEntity.get("costaccount");
                    DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
                    // Bills missing org, cost account or cost driver are skipped with no error
                    // message, so they keep their current status.
                    if (accountOrg == null || costAccount == null || costDriver == null) {
                        continue;
                    }
                    // 当前期间为空
                    long costAccountId = costAccount.getLong("id");
                    DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                    // A cost account with no current period is skipped in the same silent way.
                    if (currentPeriod == null) {
                        continue;
                    }

                    // 单据状态不是未生效的不处理
                    String status = dataEntity.getString("effectstatus");
                    // Rejects any bill that is not in status A, for example one already set to E
                    // by an earlier run.
                    if (!"A".equals(status)) {
                        this.addFatalErrorMessage(entity, ResManager.loadKDString("生效失败，单据状态不为未生效。",
                            "DiyCostDriverEffectOpPlugin_0", "macc-sca-form", new Object[0]));
                    } else {
                        // The per-org switch is a system parameter keyed by accounting org, the
                        // bill's appnum and this entity.
                        if (isEnableEffectByOrg(accountOrg.getLong("id"), dataEntity.getString("appnum"))) { // 按不同组织启用
                            long sourceId = getSourceId(dataEntity);
                            // No chain was found, so the bill stands alone: it is effective from
                            // the start of the current period and keeps the default expiry date.
                            if (CadEmptyUtils.isEmpty(sourceId)) {// 来源主键为空直接生效
                                effectDate = currentPeriod.getDate("begindate");
                                dataEntity.set("effectperiod", currentPeriod);
                            } else {
                                // 生效期最大的生效日期、失效日期，修改动因是出现立即生效、延迟生效的情况
                                DynamicObject sourceMaxEffectData = getMaxEffectBySourceId(sourceId);

                                // The three cases below depend on the chain's latest effective
                                // period: earlier than the current period, later than it, or equal
                                // to it (or absent).
                                DynamicObject sourceEffectPeriod = null;
                                if (sourceMaxEffectData != null) {
                                    sourceEffectPeriod = sourceMaxEffectData.getDynamicObject("effectperiod");
                                }
                                // 存在立即生效、延迟生效的记录
                                if (sourceEffectPeriod != null
                                    && currentPeriod.getLong("id") != sourceEffectPeriod.getLong("id")) {
                                    // 当前大于生效期最大的记录
                                    if (PeriodHelper.compare2period(currentPeriod, sourceEffectPeriod) > 0) {
                                        // 修改失效期间为当前期间并置为失效，当前记录生效
                                        sourceMaxEffectData.set("expperiod", currentPeriod);
                                        // Example: the latest record is effective from period 3
                                        // and the current period is 5; it now expires at the start
                                        // of period 5 with status F, and this bill runs from
                                        // period 5 with the default expiry.
                                        sourceMaxEffectData.set("expdate", currentPeriod.getDate("begindate"));
                                        sourceMaxEffectData.set("effectstatus", "F");
                                        SaveServiceHelper.update(sourceMaxEffectData);

                                        dataEntity.set("effectperiod", currentPeriod);
                                        effectDate = currentPeriod.getDate("begindate");
                                    } else if (PeriodHelper.compare2period(currentPeriod, sourceEffectPeriod) < 0) { // 当前小于生效期最大的记录
                                        // The current period is earlier than the latest record, so
                                        // this looks for the chain record whose range covers the
                                        // current period: effective period at or before it and
                                        // expiry period after it, matched either by sourceid or by
                                        // being the root itself.
                                        long currentPeriodId = currentPeriod.getLong("id");
                                        QFilter dateFilter = new QFilter("effectperiod", "<=", currentPeriodId);
                                        dateFilter.and("expperiod", ">", currentPeriodId);
                                        QFilter sourceIdFilter = new QFilter("sourceid", "=", sourceId);
                                        QFilter idFilter = new QFilter("id", "=", sourceId);
                                        sourceIdFilter.and(dateFilter);
                                        idFilter.and(dateFilter);
                                        QFilter qFilter = sourceIdFilter.or(idFilter);
                                        // Loaded as a full entity rather than queried, because it
                                        // may be updated or deleted below.
                                        DynamicObject changeSource = BusinessDataServiceHelper.loadSingle(
                                            "sca_diycostdriver", "id,effectperiod,expperiod,effectdate,expdate",
                                            qFilter.toArray());
                                        // Nothing covers the current period, so this bill fills
                                        // the gap before the chain's earliest record. Example: the
                                        // chain starts at period 6 and the current period is 4;
                                        // the bill runs from period 4 and expires on the earliest
                                        // record's effective date.
                                        if (changeSource == null) { // 不存在说明补录
                                            effectDate = currentPeriod.getDate("begindate");
                                            DynamicObject sourceMinEffectData = getMinEffectBySourceId(sourceId);
                                            if (sourceMinEffectData != null) {
                                                DynamicObject sourceMinEffectPeriod =
                                                    sourceMinEffectData.getDynamicObject("effectperiod");
                                                expDate = sourceMinEffectData.getDate("effectdate");
                                                dataEntity.set("effectperiod", currentPeriod);
                                                dataEntity.set("expperiod", sourceMinEffectPeriod);
                                            }
                                        } else { // 存在记录，判断生效期是否是当前修改为同一期间
                                            // A covering record that already starts at the current
                                            // period is replaced: the bill takes over its expiry
                                            // period and both dates, and the old record is
                                            // deleted.
                                            if (changeSource.getDynamicObject("effectperiod")
                                                .getLong("id") == currentPeriodId) { // 生效期间为当前期间，沿用该记录的期间和日期并删除该记录
                                                effectDate = changeSource.getDate("effectdate");
                                                expDate = changeSource.getDate("expdate");
                                                dataEntity.set("effectperiod", currentPeriod);
                                                dataEntity.set("expperiod", changeSource.getDynamicObject("expperiod"));
                                                QFilter changeFilter = new QFilter("id", "=", changeSource.getLong("id"));
                                                DeleteServiceHelper.delete("sca_diycostdriver", changeFilter.toArray());

                                            } else { // 当前记录从当前期生效，原记录的失效期改为当前期
                                                // A covering record that started earlier is split at
                                                // the current period: the bill runs from the current
                                                // period to the old record's expiry, and the old
                                                // record is cut short.
                                                dataEntity.set("expperiod", changeSource.getDynamicObject("expperiod"));
                                                dataEntity.set("effectperiod", currentPeriod);
                                                effectDate = currentPeriod.getDate("begindate");
                                                expDate = changeSource.getDate("expdate");

                                                // Only the expiry of the old record is moved, to the
                                                // start of the current period; its status is left as
                                                // it was.
                                                changeSource.set("expperiod", currentPeriod);
                                                changeSource.set("expdate", currentPeriod.getDate("begindate"));
                                                SaveServiceHelper.update(changeSource);
                                            }
                                        }
                                    }
                                } else { // 生效期为当前期间或无生效记录，删除原记录并从当前期生效
                                    // getMaxEffectBySourceId only returns records that have an
                                    // effective period, so a non-null record here is one effective
                                    // from the current period; it is deleted and the bill takes
                                    // its place from the start of the current period.
                                    if (sourceMaxEffectData != null) {
                                        QFilter idFilter = new QFilter("id", "=", sourceMaxEffectData.getPkValue());
                                        DeleteServiceHelper.delete("sca_diycostdriver", idFilter.toArray());
                                    }
                                    effectDate = currentPeriod.getDate("begindate");
                                    dataEntity.set("effectperiod", currentPeriod);
                                }
                            }
                        } else { // 不启用按组织启用
                            // Outside per-org mode, a matching effective record keeps the bill
                            // in status A with an error.
                            if (existsDiyCostDriver(dataEntity)) {
                                // Outside per-org mode, an effective record that matches on header
                                // and entries blocks this bill; continue skips the save below.
                                this.addFatalErrorMessage(entity, ResManager.loadKDString("生效失败，已存在相同的生效单据。",
                                    "DiyCostDriverEffectOpPlugin_1", "macc-sca-form", new Object[0]));
                                continue;
                            }
                            // Here the bill is effective from the cost account's start period,
                            // while effectdate stays the default date rather than that period's
                            // begin date.
                            DynamicObject startPeriod = PeriodHelper.getStartPeriod(costAccountId);
                            dataEntity.set("effectperiod", startPeriod);
                        }

                        dataEntity.set("effectdate", effectDate);
                        dataEntity.set("expdate", expDate);
                        dataEntity.set("effectstatus", effectStatus);
                        // The bill is saved during validation, which also persists any sourceid
                        // set by getSourceId.
                        SaveServiceHelper.update(dataEntity);
                    }
                }
            }
        });
    }

    /**
     * Returns the id of the chain root for the bill, or 0 when there is none; a non-zero sourceid
     * already on the bill is returned as is.
     */
    private long getSourceId(DynamicObject dataEntity) {

        long sourceId = dataEntity.getLong("sourceid");
        // With no sourceid, another effective record with the same header and entries is looked
        // up. Its sourceid becomes the root, or its own id if it is a root itself. Example: a
        // match with id 100 and sourceid 0 gives 100; a match with id 200 and sourceid 100 also
        // gives 100.
        if (CadEmptyUtils.isEmpty(sourceId)) { // 说明是首条记录，查询是否存在其他生效的源单
            QFilter[] filters = getQFilter(dataEntity, true);
            // Null filters mean org, cost account or cost driver is missing; returning 0 makes the
            // caller treat the bill as having no chain.
            if (filters == null) {
                return 0;
            }

            // When several records match, only the single row returned by queryOne is used.
            DynamicObject source = QueryServiceHelper.queryOne("sca_diycostdriver", "id, sourceid", filters);
            if (source != null) {
                sourceId =
                    CadEmptyUtils.isEmpty(source.getLong("sourceid")) ? source.getLong("id") : source.getLong("sourceid");
                // The chain link is set here on the bill. It is persisted only by the validator's
                // SaveServiceHelper.update.
                dataEntity.set("sourceid", sourceId);
            }
        }

        return sourceId;
    }

    /**
     * 判断是否存在自定义动因相同单据体参数的记录
     */
    private boolean existsDiyCostDriver(DynamicObject dataEntity) {

        // Uses the same criteria as the chain lookup in getSourceId, including the entry ids.
        QFilter[] filters = getQFilter(dataEntity, true);
        if (filters == null) {
            return false;
        }
        return QueryServiceHelper.exists("sca_diycostdriver", filters);
    }

    /**
     * Builds filters that are all ANDed, for effective sca_diycostdriver records with the same
     * org, manufacturing org, cost account, cost center, cost driver and appnum as the bill.
     * Returns null when org, cost account or cost driver is missing.
     */
    private QFilter[] getQFilter(DynamicObject dataEntity, boolean includeEntryEntity) {
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
        if (org != null && costAccount != null && costDriver != null) {
            DynamicObject manuOrg = dataEntity.getDynamicObject("manuorg");
            DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
            List<QFilter> qFilters = new ArrayList<>(10);
            // Excludes the bill itself, so a bill never matches its own row.
            qFilters.add(new QFilter("id", "!=", dataEntity.getPkValue()));
            qFilters.add(new QFilter("org", "=", org.getPkValue()));
            // A missing manufacturing org or cost center is matched as id 0, so it only matches
            // records where that field is also empty.
            qFilters.add(
                new QFilter("manuorg", "=", manuOrg == null ? Long.valueOf(0L) : manuOrg.getPkValue()));
            qFilters.add(new QFilter("costaccount", "=", costAccount.getPkValue()));
            qFilters.add(
                new QFilter("costcenter", "=", costCenter == null ? Long.valueOf(0L) : costCenter.getPkValue()));
            qFilters.add(new QFilter("costdriver", "=", costDriver.getPkValue()));
            // Only records already in status E count as matches.
            qFilters.add(new QFilter("effectstatus", "in", new String[] {"E"}));
            qFilters.add(new QFilter("appnum", "=", dataEntity.getString("appnum")));
            if (includeEntryEntity) {
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");

                // The driver's allocclass chooses which entry id is compared. Because the filter
                // uses "in", a single shared entry is enough to match. Example: a MATERIAL bill
                // with materials 1 and 2 matches a record whose entry holds material 2.
                String allocClass = costDriver.getString("allocclass");
                switch (allocClass) {
                    case "COSTCENTER":
                        List<Long> benefitCostCenterIds =
                            entryEntity.stream().map(e -> Long.parseLong(e.get("benefcostcenter.id").toString()))
                                .collect(Collectors.toList());
                        // An empty entry collection adds no entry filter, so matching falls back
                        // to the header fields only.
                        if (!CadEmptyUtils.isEmpty(benefitCostCenterIds)) {
                            qFilters
                                .add(new QFilter("entryentity.benefcostcenter", "in", benefitCostCenterIds));
                        }
                        break;
                    case "MATERIAL":
                        List<Long> materialIds =
                            entryEntity.stream().map(e -> Long.parseLong(e.get("matnum.id").toString()))
                                .collect(Collectors.toList());
                        if (!CadEmptyUtils.isEmpty(materialIds)) {
                            qFilters.add(new QFilter("entryentity.matnum", "in", materialIds));
                        }

                        break;

                    case "COSTOBJECT":
                        List<Long> costObjectIds =
                            entryEntity.stream().map(e -> Long.parseLong(e.get("costobject.id").toString()))
                                .collect(Collectors.toList());
                        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                            qFilters.add(new QFilter("entryentity.costobject", "in", costObjectIds));
                        }

                        break;
                    case "MATERIALGROUP":
                        List<Long> materialGroupIds =
                            entryEntity.stream().map(e -> Long.parseLong(e.get("materialgroup.id").toString()))
                                .collect(Collectors.toList());
                        if (!CadEmptyUtils.isEmpty(materialGroupIds)) {
                            qFilters
                                .add(new QFilter("entryentity.materialgroup", "in", materialGroupIds));
                        }

                        break;
                    // Any other allocclass is matched on the header fields only.
                    default:
                        break;
                }

            }
            return qFilters.toArray(new QFilter[0]);
        }
        return null;
    }

    /**
     * 查询最大的生效期，最大的生效日期、失效日期
     */
    private DynamicObject getMaxEffectBySourceId(long sourceId) {
        QFilter qFilter = new QFilter("sourceid", "=", sourceId);
        qFilter.or("id", "=", sourceId);
        DynamicObject[] sourceDatas = BusinessDataServiceHelper.load("sca_diycostdriver",
            "id,effectdate,expdate,effectperiod,expperiod,effectstatus", qFilter.toArray());
        DynamicObject maxEffectData = null;
        for (DynamicObject source : sourceDatas) {
            DynamicObject effectPeriod = source.getDynamicObject("effectperiod");
            if (effectPeriod == null) {
                continue;
            }
            if (maxEffectData == null) {
                maxEffectData = source;
            } else {
                DynamicObject maxEffectPeriod = maxEffectData.getDynamicObject("effectperiod");
                if (maxEffectPeriod == null) {
                    continue;
                }
                if (PeriodHelper.compare2period(effectPeriod, maxEffectPeriod) > 0) {
                    maxEffectData = source;
                }
            }
        }
        return maxEffectData;
    }

    /**
     * 查询最小的生效期，最小的生效日期、失效日期
     */
    private DynamicObject getMinEffectBySourceId(long sourceId) {
        QFilter qFilter = new QFilter("sourceid", "=", sourceId);
        qFilter.or("id", "=", sourceId);
        DynamicObject[] sourceDatas = BusinessDataServiceHelper.load("sca_diycostdriver",
            "id,effectdate,expdate,effectperiod,expperiod,effectstatus", qFilter.toArray());
        DynamicObject minEffectData = null;
        for (DynamicObject source : sourceDatas) {
            DynamicObject effectPeriod = source.getDynamicObject("effectperiod");
            if (effectPeriod == null) {
                continue;
            }
            if (minEffectData == null) {
                minEffectData = source;
            } else {
                DynamicObject minEffectPeriod = minEffectData.getDynamicObject("effectperiod");
                if (minEffectPeriod == null) {
                    continue;
                }
                if (PeriodHelper.compare2period(effectPeriod, minEffectPeriod) < 0) {
                    minEffectData = source;
                }
            }
        }
        return minEffectData;
    }

    /**
     * A thin wrapper so the validator reads the per-org setting for this entity in one call.
     */
    private boolean isEnableEffectByOrg(Long orgId, String appId) {
        return SysParamHelper.getEnableEffectByOrg(orgId, appId, "sca_diycostdriver");
    }

}
