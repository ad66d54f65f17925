/*
 * Runs the system import of planned output for each accounting organization in a scheme, one
 * organization at a time under a distributed lock. execute first requires the OPER_SYSIMPORT key,
 * a non-empty list and a permission on cad_plannedoutputbill. It then maps each organization to
 * its cost centers and calls the cad importPlannedOut service through invokeBizService. Successful
 * counts add up into a sum, a sub detail is kept per organization, each organization's responsible
 * users are messaged, and one success detail is logged at the end.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

public class PlannedOutputOperExecutor implements Executor {

    private Log logger = LogFactory.getLog(PlannedOutputOperExecutor.class);

    private String operKey;

    public PlannedOutputOperExecutor(String operKey) {
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Any other operation key returns false without writing a log detail.
        if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
            return false;
        }

        int sum = 0;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                SchemeExecuteResultEnum.FAIL.getValue(), "cad_plannedoutputbill", operKey,
                AutoExecInvEnum.FAIL.getName());
            return false;
        }
        // 权限校验
        String orgIds = autoExecSchemeDTO.getOrgCostAccountUserList().stream().map(orgCostAccountUser ->
            orgCostAccountUser[0]).collect(Collectors.toList()).toString();
        boolean hasPerm = CadPermissionUtil.check(autoExecSchemeDTO.getExecutor(), orgIds, true,
            autoExecSchemeDTO.getAppnum(), "cad_plannedoutputbill", "47156aff000000ac");

        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                SchemeExecuteResultEnum.FAIL.getValue(), "cad_plannedoutputbill", operKey,
                AutoExecInvEnum.NO_PERM.getName());
            return false;
        }

        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        // Organizations come from index 0 of each entry. An organization with no cost centers is
        // skipped.
        Map<Long, List<Long>> orgCostCenterMap = ScaAutoExecShemeHelper.getOrgCostCenterMap(orgList);
        // 执行核算组织下的组织产量数据
        for (Map.Entry<Long, List<Long>> orgCostCenter : orgCostCenterMap.entrySet()) {
            List<Long> costCenters = orgCostCenter.getValue();
            if (CollectionUtils.isEmpty(costCenters)) {
                continue;
            }
            // 根据核算组织查找负责人id
            List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(orgCostCenter.getKey(), orgCostAccountUserList);
            Integer sucQty = 0;
            // Locks per organization, so org 101 uses "PlannedOutputOperExecutor101". A held lock
            // skips that organization with no sub detail and no message.
            String lockId = "PlannedOutputOperExecutor" + orgCostCenter.getKey();
            // 加锁
            DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-计划生产数量自动归集锁", "PlannedOutputOperExecutor_0", "macc-sca-form"));
            try {
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    continue;
                }
                // Calls the service for this organization's cost centers. A null result or a
                // missing successQty counts as "0".
                Map<String, String> resultInfo = invokeBizService(orgCostCenter.getKey(), costCenters, autoExecSchemeDTO.getAppnum());
                // A successQty that is not numeric throws here. The catch below logs it, no sub
                // detail is added, and the message still reports 0.
                Integer successQty = Integer.parseInt(resultInfo != null && resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                if (resultInfo != null) {
                    // Only positive counts go into sum and the message. The sub detail still
                    // records the parsed value, even when it is 0.
                    if (successQty > 0) {
                        sum += successQty;
                        sucQty += successQty;
                    }
                }
                // The cost account slot is 0 because this import works by organization and cost
                // center, not by cost account.
                schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostCenter.getKey(), 0L,
                    0L, successQty));
            } catch (Exception e) {
                logger.error(e);
            } finally {
                // 最后释放锁
                if (lock != null) {
                    lock.close();
                }
            }
            // Sent after the lock is released. Exceptions in the import still reach this point.
            if (!userIds.isEmpty()) {
                SendMessageHelper.sendMCMessage(userIds,
                    String.format(ResManager.loadKDString("计划产量归集执行成功，导入数据%s条。", "PlannedOutputOperExecutor_3", "macc-sca-form"), sucQty));
            }
        }

        // This run always logs success once it gets past the checks, with the total count and the
        // per-organization sub details.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
            SchemeExecuteResultEnum.SUCCESS.getValue(), "cad_plannedoutputbill", operKey,
            String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum), schemeLogSubDetail);
        return true;
    }

    /**
     * Passes positional arguments to importPlannedOut. Only org, cost centers and appnum are
     * filled, and the other slots are null.
     */
    private Map<String, String> invokeBizService(Long orgId, List<Long> costCenters, String appnum) {
        return (Map) DispatchServiceHelper.invokeBizService("macc", "cad", "plannedOutputService",
            "importPlannedOut", new Object[]{null, orgId, costCenters, null, null, appnum, null});
    }
}
