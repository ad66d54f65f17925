/*
 * Runs the automatic purchase-price-difference import step of an auto-execution scheme when built
 * with the import operation key. It checks the scheme executor's permission and expands the
 * scheme's rows into an org-to-cost-account map. It then calls
 * PurchPriceDiffImportHelper.syncCostAdjust once per org and cost-account pair, each under its own
 * distributed lock. Each pair's count feeds a running total and a per-pair sub-detail, which are
 * written in one success entry at the end. A failing pair is logged on its own and does not stop
 * the loop.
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
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.PurchPriceDiffImportHelper;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

public class PurchPriceOperExecutor implements Executor {

    private final static Log logger = LogFactory.getLog(CostObjectOperExecutor.class);
    /**
     * Decides what execute does: only the import key does any work, and any other key makes
     * execute return true at once with nothing logged.
     */
    private String operKey;
    private String entityName;

    public PurchPriceOperExecutor(String entityName, String operKey) {
        this.operKey = operKey;
        this.entityName = entityName;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        if (EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
            int sum = 0;
            List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
            List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
            if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, AutoExecInvEnum.FAIL.getName());
                return false;
            } else {
                // Permission is checked once for the whole run, against the scheme's executor and
                // app, not per org; without it one failure entry is logged and nothing is synced.
                boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), entityName, "80513208000000ac");
                if (!hasPerm) {
                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, AutoExecInvEnum.NO_PERM.getName());
                    return false;
                }

                List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
                List<Long> costAccountList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
                // Index 0 and index 1 of the rows feed the org and cost-account lists passed here;
                // orgs whose cost-account list comes back empty are skipped below.
                Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountList, autoExecSchemeDTO.getAppnum());

                for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
                    List<Long> costAccounts = orgCostAccount.getValue();
                    if (CollectionUtils.isEmpty(costAccounts)) {
                        continue;
                    }
                    for (Long costAccount : costAccounts) {
                        // The names are looked up before locking so the catch block can put them
                        // in its failure message.
                        String orgName = ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey());
                        String costCountName = ScaAutoExecShemeHelper.getNameById("cal_bd_costaccount", costAccount);
                        // There is one lock per org and cost-account pair, so runs on different
                        // pairs don't block each other.
                        String lockId = "PurchPriceOperExecutor" + orgCostAccount.getKey() + costAccount;
                        DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本调整单自动同步锁", "PurchPriceOperExecutor_0", "macc-sca-form"));
                        try {
                            boolean isLocked = lock.tryLock();
                            // A pair that is already locked is skipped without any log entry; the
                            // finally block still closes the lock.
                            if (!isLocked) {
                                continue;
                            }
                            int result = PurchPriceDiffImportHelper.syncCostAdjust(orgCostAccount.getKey(), costAccount);
                            // Only non-negative results are counted; a negative result adds
                            // nothing to the sum or the sub-details and is not logged.
                            if (result >= 0) {
                                sum += result;
                                schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, result));
                            }
                        } catch (Exception e) {
                            // The failure entry is logged with a null result value, and the loop
                            // carries on with the next pair.
                            String detail = String.format(ResManager.loadKDString("核算组织“%1$s”成本账簿“%2$s”自动分配失败。", "PurchPriceOperExecutor_2", "macc-sca-form"), orgName, costCountName);
                            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey, detail);
                            logger.error(e);
                        } finally {
                            if (lock != null) {
                                lock.close();
                            }
                        }
                    }
                }
                // The sum covers every synced pair, so results 3 and 5 report 8.
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey, String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum), schemeLogSubDetail);
            }
        }

        return true;
    }

}
