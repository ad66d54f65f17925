/*
 * Runs an operation for each org and cost account pair of an auto-exec scheme under a per-pair
 * distributed lock, but does allocation work only for the eca app with the allocation operation;
 * for any other app or operation each pair just takes and frees its lock and messages its users
 * with a count of 0. The scheme's pairs and the permission are checked first, rows allocated are
 * summed across pairs, and one success log is written at the end, while one failed allocation
 * aborts the run with false.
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
 * @Description 成本中心内制造费用分配执行器
 */
public class MfgFeeCcoOperExecutor implements Executor {

    private Log logger = LogFactory.getLog(MfgFeeCcoOperExecutor.class);

    /**
     * Supplied by the caller and used for the permission check, the allocation call and every log
     * entry.
     */
    private String entityName;
    private String operKey;

    public MfgFeeCcoOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // An empty or null pair list fails before the permission is checked.
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            //执行失败
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
        // 权限校验
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), entityName, "80513208000000ac");
        // The permission is checked once for the whole scheme, not per pair.
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, AutoExecInvEnum.NO_PERM.getName());
            return false;
        }
        // The sum and sub-details grow only in the eca allocation branch; other runs leave them at
        // 0 and empty.
        int sum = 0;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds, autoExecSchemeDTO.getAppnum());
        //<orgId,costaccountId>
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            List<Long> costAccounts = orgCostAccount.getValue();
            if (CollectionUtils.isEmpty(costAccounts)) {
                continue;
            }
            for (Long costAccount : costAccounts) {
                //获取人员id
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount, orgCostAccountUserList);
                // Stays 0 unless this pair's allocation succeeded, and that value is what the
                // message reports.
                Integer sucQty = 0;
                // One lock per org and cost account pair, e.g. "MfgFeeCcoOperExecutor100200".
                String lockId = MfgFeeCcoOperExecutor.class.getSimpleName() + orgCostAccount.getKey() + costAccount;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本中心内分配锁", "MfgFeeCcoOperExecutor_0", "macc-sca-form"));
                try {
                    boolean isLocked = lock.tryLock();
                    // A busy pair is skipped; the finally block still runs, and no message is
                    // sent for it.
                    if (!isLocked) {
                        continue;
                    }
                    //ECA集成
                    if ("eca".equals(autoExecSchemeDTO.getAppnum()) && EntityOperEnum.OPER_ALLOC.getValue().equals(operKey)) {
                        // A failed allocation ends the whole run with a log whose result is null.
                        try {
                            int successQty = MfgFeeAllocHelper.toAlloc(entityName, orgCostAccount.getKey(), costAccount);
                            sum += successQty;
                            sucQty = successQty;
                            // The sub-detail carries 0 as the production org, the same as the
                            // other executors.
                            schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, successQty));
                        } catch (Exception e) {
                            String detail = String.format(ResManager.loadKDString("核算组织【%s】分配数据失败。", "MfgFeeCcoOperExecutor_4", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey()));
                            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                                    null, entityName, operKey, detail);
                            logger.error(e);
                            // The return still runs the finally block below and releases this
                            // pair's lock; pairs already allocated keep their results, and no
                            // final success log is written.
                            return false;
                        }
                    }
                } catch (Exception e) {
                    // Any other exception, e.g. from tryLock, is only logged; the loop goes on and
                    // the message still reports 0 rows.
                    logger.error(e);
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
                //发送消息
                if (!userIds.isEmpty()) {
                    // E.g. for a non-eca app, every pair with responsible users gets a message
                    // saying 0 rows.
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("成本中心内分配执行成功，数据%s条。",
                        "MfgFeeCcoOperExecutor_2", "macc-sca-form"), sucQty));
                }
            }
        }
        // Only the allocation operation logs a count and sub-details. Other operations log a plain
        // success.
        if (EntityOperEnum.OPER_ALLOC.getValue().equals(operKey)) {
            //执行成功
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                    SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey, String.format(AutoExecInvEnum.SUCCESSALLOC.getName(), sum), schemeLogSubDetail);
        } else {
            //执行成功
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                    SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey, AutoExecInvEnum.SUCCESS.getName());
        }
        // True once the loop completes, even if some pairs were skipped as busy.
        return true;
    }
}
