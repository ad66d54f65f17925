/*
 * Runs the manufacturing-routing sync step of an auto-execution scheme. It has the same shape as
 * the BOM sync executor, but calls doSyncRoute and logs against cad_router. After the key,
 * org-list and permission checks, each accounting org is synced under its own distributed lock.
 * Each org's qty adds to a total and a sub-detail row, and a single success log closes the run. An
 * exception for one org is logged and the loop moves on.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

public class CostRouterOperExecutor implements Executor {

    private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

    /**
     * Must equal the routing operation value, otherwise execute returns false with no log written.
     */
    private String operKey;

    //初始化运行参数
    public CostRouterOperExecutor(String operKey) {
        this.operKey = operKey;
    }

    //执行方法
    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        //校验运行参数，如果操作类型不对，则不执行。
        if (!EntityOperEnum.OPER_ROUTER.getValue().equals(operKey)) {
            return false;
        }
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // An empty org/user list writes a FAIL detail for cad_router and stops before the
        // permission check.
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_router", operKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
        // 执行权限校验
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(),
                "cad_router", "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_router", operKey, AutoExecInvEnum.NO_PERM.getName());
            return false;
        }
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        // Total synced across orgs; for example, qty "4" for one org and a null map for another
        // give 4, with rows of 4 and 0.
        int sum = 0;
        for (Long orgId : orgList) {
            if (CadEmptyUtils.isEmpty(orgId)) {
                continue;
            }
            // 每个核算组织单独加分布式锁
            String lockId = "CostRouterOperExecutor" + orgId;
            // Keyed by class name plus org id, so only runs of this routing sync on the same org
            // contend for it.
            DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本工艺路线自动同步锁", "CostRouterOperExecutor_0", "macc-sca-form"));
            try {
                // On failure to lock, continue still runs the finally block, which closes the lock
                // before the next org.
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    continue;
                }
                Map<String, String> resultMsgMap = doInvokeBizService(orgId);

                // Stays 0 when the map is null or has no qty; a non-numeric qty throws into the
                // catch below, and that org gets no row.
                int result = 0;
                if (!CadEmptyUtils.isEmpty(resultMsgMap) && resultMsgMap.get("qty") != null) {
                    result = Integer.parseInt(resultMsgMap.get("qty"));
                }

                // A negative qty is kept out of the total and the sub-details.
                if (result >= 0) {
                    sum = sum + result;
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, 0L, result));
                }
            } catch (Exception e) {
                logger.error("自动执行-同步制造工艺路线异常。", e);
            } finally {
                if (lock != null) {
                    lock.close();
                }
            }
        }
        // Reached after all orgs whatever their outcome, so this executor returns true once the
        // early checks pass.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), "cad_router", operKey, String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum), schemeLogSubDetail);
        return true;
    }

    /**
     * 调用工艺路线同步服务
     *
     * @return Map<String, String>
     */
    private Map<String, String> doInvokeBizService(Long orgId) {
        //通过DispatchService调用业务服务
        Map<String, String> resultMsgMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "CadBomRouteSyncService", "doSyncRoute", new Object[]{orgId, null, null});
        // Sends the org id as the first argument, with the other two null; the map comes back as
        // is, and execute handles a null result.
        return resultMsgMap;
    }
}
