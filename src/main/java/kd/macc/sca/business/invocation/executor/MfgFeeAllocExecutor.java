/*
 * Allocates manufacturing fees for each org and cost account pair of an auto-exec scheme: after
 * checking that the scheme has pairs and that the executor holds the permission, it walks the
 * pairs grouped by org, allocates each under its own distributed lock, messages the pair's
 * responsible users with that pair's row count, and ends with one success log carrying the summed
 * count and one sub-detail per allocated pair. Single-pair failures are logged and skipped, so
 * only an empty scheme or a missing permission returns false.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.sca.algox.alloc.MfgFeeAllocHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 制造费用分配执行器
 */
public class MfgFeeAllocExecutor implements Executor {

    private final static Log logger = LogFactory.getLog(MfgFeeAllocExecutor.class);

    /**
     * Used for the permission check, the allocation call and every log entry.
     */
    private static final String ENTITY_NAME = "sca_mfgfeealloc";

    /**
     * Compared in execute to decide whether anything runs at all.
     */
    private String operKey;

    public MfgFeeAllocExecutor(String operKey) {
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Only the allocation operation does any work. Any other operKey returns true and logs
        // nothing.
        if (EntityOperEnum.OPER_ALLOC.getValue().equals(operKey)) {
            int sum = 0;
            List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
            List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
            // An empty or null pair list fails the step, and the false return stops the
            // AutoExecInvocationChain at this step.
            if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), ENTITY_NAME, operKey, AutoExecInvEnum.FAIL.getName());
                return false;
            }
            // 权限校验
            boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), ENTITY_NAME, "80513208000000ac");
            // The permission is checked once for the whole scheme, against the executor user and
            // app number, not per pair.
            if (!hasPerm) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), ENTITY_NAME, operKey, AutoExecInvEnum.NO_PERM.getName());
                return false;
            }

            // Index 0 of each entry is the org and index 1 the cost account; the map built from
            // them is walked as org to its cost accounts.
            List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
            List<Long> costAccountList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
            Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountList, autoExecSchemeDTO.getAppnum());

            for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
                List<Long> costAccounts = orgCostAccount.getValue();
                // An org with no cost accounts is skipped without any log.
                if (CollectionUtils.isEmpty(costAccounts)) {
                    continue;
                }
                for (Long costAccount : costAccounts) {
                    // 根据核算组织、成本账簿查找负责人id
                    List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount, orgCostAccountUserList);
                    // After a thrown allocation this stays 0, so the message below still goes out,
                    // reporting 0 rows.
                    int sucQty = 0;
                    // One lock per org and cost account pair, e.g. "MfgFeeAllocExecutor100200".
                    String lockId = "MfgFeeAllocExecutor" + orgCostAccount.getKey() + costAccount;
                    DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-制造费用自动分配锁", "MfgFeeAllocExecutor_0", "macc-sca-form"));
                    try {
                        // tryLock does not wait. A busy pair is skipped with no sub-detail and no
                        // message.
                        boolean isLocked = lock.tryLock();
                        if (!isLocked) {
                            continue;
                        }
                        // toAlloc returns the allocated row count, which is added to the run total
                        // and recorded as a sub-detail with production org 0.
                        sucQty = MfgFeeAllocHelper.toAlloc(ENTITY_NAME, orgCostAccount.getKey(), costAccount);
                        sum += sucQty;
                        schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, sucQty));
                    } catch (Exception e) {
                        // A failure on one pair is logged with its org and ledger names, and the
                        // loop goes on.
                        String orgName = ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey());
                        String costAccountName = ScaAutoExecShemeHelper.getNameById("cal_bd_costaccount", costAccount);
                        String detail = String.format(ResManager.loadKDString("核算组织“%1$s”成本账簿“%2$s”自动分配失败。", "MfgFeeAllocExecutor_2", "macc-sca-form"), orgName, costAccountName);
                        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, ENTITY_NAME, operKey, detail);
                        logger.error(e);
                    } finally {
                        // Closing in finally releases the lock on every path, including the
                        // continue for a busy pair and after a failed allocation.
                        if (lock != null) {
                            lock.close();
                        }
                    }
                    //发送消息
                    if (!userIds.isEmpty()) {
                        // The count in the message is this pair's, not the running total.
                        SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("制造费用分配执行成功，数据%s条。",
                                "MfgFeeAllocExecutor_1", "macc-sca-form"), sucQty));
                    }
                }
            }
            // The sum covers every allocated pair, e.g. 3 and 5 report 8.
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), ENTITY_NAME, operKey, String.format(AutoExecInvEnum.SUCCESSALLOC.getName(), sum), schemeLogSubDetail);
        }

        // True even when every pair failed, so the chain goes on to its next step.
        return true;
    }

}
