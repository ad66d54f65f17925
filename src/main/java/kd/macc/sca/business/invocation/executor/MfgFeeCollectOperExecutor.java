/*
 * Runs the automatic manufacturing-fee import for each accounting organization and cost account
 * pair in an auto-execution scheme, then writes a scheme log detail and tells the responsible
 * users how many rows were imported. execute checks the input list and a specific permission,
 * groups cost accounts by organization, and for the "eca" app builds one parameter DataSet that
 * holds each pair's currency and current period. For each pair it takes a distributed lock, finds
 * that pair's row with getCurParamRow and calls the cad mfgFeeService through executeInvoke.
 * getParamData and getOriginalData turn the raw id arrays into that DataSet, which execute closes
 * on every path that reaches its end or its import failure.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

public class MfgFeeCollectOperExecutor implements Executor {

    private Log logger = LogFactory.getLog(MfgFeeCollectOperExecutor.class);

    /**
     * Entity name used in the permission check and in every scheme log detail this executor
     * writes.
     */
    private String entityName;

    /**
     * Operation key. Only the import value leads to the service call, and it also picks which
     * success message the final log carries.
     */
    private String operKey;

    public MfgFeeCollectOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Each entry is an id array. Index 0 is the organization and index 1 the cost account, the
        // same layout getOriginalData copies into its two fields.
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                    SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey,
                    AutoExecInvEnum.FAIL.getName());
            return false;
        }
        // 权限校验
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
                autoExecSchemeDTO.getAppnum(), entityName, "80513208000000ac");

        // A missing permission stops the run before any query, lock or message and logs a NO_PERM
        // detail.
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                    SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey,
                    AutoExecInvEnum.NO_PERM.getName());
            return false;
        }
        int sum = 0;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
        DataSet paramDataSet = null;
        // The parameter DataSet is only built for the "eca" app. Otherwise it stays null, and the
        // import branch below is guarded by the same appnum check.
        if ("eca".equals(autoExecSchemeDTO.getAppnum())) {
            paramDataSet = getParamData(orgCostAccountUserList);
        }
        // Regroups the pairs into organization → cost accounts. An organization whose account list
        // is empty is skipped.
        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds,
                autoExecSchemeDTO.getAppnum());
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            List<Long> costAccounts = orgCostAccount.getValue();
            if (CollectionUtils.isEmpty(costAccounts)) {
                continue;
            }
            // 查询账簿的币别
            DynamicObjectCollection costAccountCollec = QueryServiceHelper.query("cal_bd_costaccount",
                    "id, calpolicy.currency AS currency", new QFilter[]{new QFilter("id", "in", costAccounts)});
            //导入的成本中心
            Set<Long> costCenterIdList = ImportServiceHelper.getDyDataRuleCostCenter(Long.parseLong(RequestContext.get().getUserId()),
                    autoExecSchemeDTO.getAppnum(), "cad_mfgfeebill", "4730fc9f000003ae",
                    Collections.singletonList(orgCostAccount.getKey()));
            // 核算组织、成本账簿
            for (Long costAccount : costAccounts) {
                // 根据核算组织、成本账簿查找负责人id
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount,
                        orgCostAccountUserList);
                // Stays 0 unless the import succeeds. It feeds the user message after the lock
                // block, so a pair that takes no import path still gets a message with 0.
                Integer sucQty = 0;
                // Organization id and cost account id are joined with no separator, so org 12 with
                // account 345 locks "MfgFeeOperExecutor12345".
                String lockId = "MfgFeeOperExecutor" + orgCostAccount.getKey() + costAccount;
                // 加锁
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-制造费用归集锁", "MfgFeeOperExecutor_0", "macc-sca-form"));
                try {
                    // tryLock does not wait. A held lock skips the pair with no sub detail, no
                    // message and no change to sum, and the finally block still closes the lock.
                    boolean isLocked = lock.tryLock();
                    if (!isLocked) {
                        continue;
                    }
                    if ("eca".equals(autoExecSchemeDTO.getAppnum()) && EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
                        try {
                            // 核算组织、成本账簿、当前期间
                            Row row = getCurParamRow(paramDataSet, orgCostAccount.getKey(), costAccount);
                            // No parameter row for this organization and account (for example, the
                            // account was not found) skips the pair without sending a message.
                            if (row != null) {
                                List<Long> importCostCenterIds = new ArrayList<>();
                                // Copies the imported cost center ids into a list of Long for the
                                // service call.
                                costCenterIdList.forEach(costCenterId -> importCostCenterIds.add(Long.parseLong(costCenterId.toString())));
                                Map<String, Object> paramMap = new HashMap<>(16);
                                // Keys the current period by the cost account id as a string, so
                                // account 345 in period 7 puts "345" → 7.
                                paramMap.put(row.getString("costaccount"), row.getLong("currentperiod"));
                                paramMap.put("manuorg", 0L);
                                paramMap.put("appnum", autoExecSchemeDTO.getAppnum());
                                for (DynamicObject account : costAccountCollec) {
                                    // Adds one entry per cost account of this organization, keyed
                                    // "currency" plus the account id, for example "currency345".
                                    paramMap.put("currency" + account.getString("id"), account.get("currency"));
                                }
                                Map<String, String> resultInfo = executeInvoke(orgCostAccount.getKey(), costAccount, importCostCenterIds, paramMap);
                                // The service returns counts as strings, and a missing successQty
                                // counts as 0.
                                Integer successQty = resultInfo.get("successQty") != null ? Integer.valueOf(resultInfo.get("successQty")) : 0;
                                sum += successQty;
                                sucQty = successQty;
                                schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, successQty));
                            } else {
                                continue;
                            }
                        } catch (Exception e) {
                            // Any exception in the import path ends the whole run with false,
                            // after logging a detail that names the organization. Pairs still
                            // waiting in the loop are not processed.
                            String detail = String.format(ResManager.loadKDString("核算组织【%s】导入数据失败。",
                                "MfgFeeOperExecutor_4", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey()));
                            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey, detail);
                            logger.error(e);
                            // The close after the loop is never reached on this early return, so
                            // the parameter DataSet is closed here. The finally block still
                            // releases the lock.
                            if (paramDataSet != null) {
                                paramDataSet.close();
                            }
                            return false;
                        }
                    }
                } catch (Exception e) {
                    // Exceptions outside the import branch are only logged, and the loop goes on
                    // to the message and the next pair.
                    logger.error(e);
                } finally {
                    // 最后释放锁
                    if (lock != null) {
                        lock.close();
                    }
                }
                // Users are looked up per organization and cost account, and a pair with no
                // responsible user sends nothing.
                if (!userIds.isEmpty()) {
                    SendMessageHelper.sendMCMessage(userIds,
                        String.format(ResManager.loadKDString("制造费用归集执行成功，数据%s条。", "MfgFeeOperExecutor_2", "macc-sca-form"),
                            sucQty));
                }
            }
        }
        // An import run logs the total row count with the per-pair sub details. Any other
        // operation logs the plain success text with no counts.
        if (EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey,
                String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(),sum), schemeLogSubDetail);
        } else {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey,
                AutoExecInvEnum.SUCCESS.getName());
        }
        if (paramDataSet != null) {
            paramDataSet.close();
        }
        return true;
    }

    /**
     * Calls the cad importMfgBills service with positional arguments: org, cost account, cost
     * center ids, the cad_mfgfeebill entity and the parameter map. The result is cast to a map of
     * string values, and execute reads only successQty from it.
     */
    private Map<String, String> executeInvoke(Long orgId, Long costAccount, List<Long> importCostCenterIds,
                                              Map<String, Object> paramMap) {
        // 保存成功的数据
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc",
            "cad", "mfgFeeService", "importMfgBills",
            new Object[]{orgId, costAccount, importCostCenterIds, "cad_mfgfeebill", paramMap});
    }


    /**
     * 在数据集中获取核算组织、成本账簿对应的Row
     *
     * @param paramDataSet
     * @param orgId        核算组织id
     * @param costAccountId 成本账簿id
     */
    private Row getCurParamRow(DataSet paramDataSet, Long orgId, Long costAccountId) {
        // Returns null when no DataSet was built, which happens for apps other than "eca".
        if (paramDataSet == null || paramDataSet.isEmpty()) {
            return null;
        }
        // Iterating consumes a DataSet, so each lookup scans a copy and leaves the shared set
        // usable for the next pair. The search is a linear scan that returns the first row
        // matching both org and costaccount.
        DataSet newDataSet = paramDataSet.copy();

        try {
            Iterator iterator = newDataSet.iterator();

            Row row;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                row = (Row) iterator.next();
            } while (!orgId.equals(row.getLong("org")) || !costAccountId.equals(row.getLong("costaccount")));

            return row;
        } finally {
            // The copy is closed on both the match and the no-match path.
            newDataSet.close();
        }
    }

    /**
     * 以核算组织、成本账簿维度查询参数，同时获取当前期间、币别相关数据
     */
    private DataSet getParamData(List<Long[]> orgCostAccountUserList) {
        // Builds two OR filters, one term per input pair. The first matches cost accounts by
        // calorg and id, the second matches system control entries by org and entry cost account.
        DataSet originalDataSet = getOriginalData(orgCostAccountUserList);
        QFilter accountFilter = null;
        // 组织、成本账簿过滤条件
        QFilter sysCtrlFilter = null;
        for (Row row : originalDataSet) {
            // 组织、成本账簿的过滤条件
            QFilter tempFilter1 = new QFilter("calorg", "=", row.getLong("orgid"));
            tempFilter1.and("id", "=", row.getLong("costaccountid"));
            if (accountFilter == null) {
                accountFilter = tempFilter1;
            } else {
                accountFilter.or(tempFilter1);
            }
            // 组织、成本账簿的过滤条件
            QFilter tempFilter2 = new QFilter("org", "=", row.getLong("orgid"));
            tempFilter2.and("entry.costaccount", "=", row.getLong("costaccountid"));
            if (sysCtrlFilter == null) {
                sysCtrlFilter = tempFilter2;
            } else {
                sysCtrlFilter.or(tempFilter2);
            }
        }
        // Columns are aliased to costaccount and org so the join below can match them by name
        // against the system control query.
        String selectFields = "id costaccount,number,calorg org,calpolicy.currency currency,"
            + "calpolicy.currency.amtprecision amtprecision";
        // 根据核算组织、成本账簿查询账簿数据
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".accountDataSet",
            "cal_bd_costaccount", selectFields, new QFilter[]{accountFilter}, null);
        // The result is a left join on org and costaccount, which keeps every account row. Pairs
        // with no system control entry get a null currentperiod.
        selectFields = "org,entry.costaccount costaccount,entry.currentperiod currentperiod";
        // 根据组织、成本账簿查找当前期间
        DataSet sysCtrlDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".sysCtrlDataSet",
            "cal_sysctrlentity", selectFields, new QFilter[]{sysCtrlFilter}, null);

        // 左关联将两个数据集合并为一个
        return accountDataSet.leftJoin(sysCtrlDataSet).on("org", "org").on("costaccount", "costaccount").select(
            accountDataSet.getRowMeta().getFieldNames(), new String[]{"currentperiod"}).finish();
    }

    /**
     * Builds an in-memory DataSet with the columns orgid and costaccountid, one row per input id
     * array.
     */
    private DataSet getOriginalData(List<Long[]> orgCostAccountUserList) {
        RowMeta rowMeta = getRowMeta();
        List<Object[]> dataList = new ArrayList<>(10);
        Field[] fields = rowMeta.getFields();
        for (Long[] orgCostAccountUser : orgCostAccountUserList) {
            Object[] rowData = new Object[fields.length];
            // Copies only the first two elements of each id array. An array shorter than two
            // throws here.
            System.arraycopy(orgCostAccountUser, 0, rowData, 0, fields.length);
            dataList.add(rowData);
        }
        // Returns null for an empty list. execute has already stopped on an empty list before this
        // is called.
        if (dataList.isEmpty()) {
            return null;
        }
        return Algo.create("macc.sca.business.MatAllocOperExecutor").createDataSet(dataList.iterator(), rowMeta);
    }

    private RowMeta getRowMeta() {
        Field[] fields = {new Field("orgid", DataType.LongType), new Field("costaccountid", DataType.LongType)};
        return new RowMeta(fields);
    }
}
