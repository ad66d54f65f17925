/*
 * Runs the cost-BOM refresh step of an auto-execution scheme for each accounting org in the
 * scheme. It calls CostBomRouteRefreshHelper.refreshBom once per org while holding a distributed
 * lock for that org. Before the loop it requires a non-empty org/user list and the executor's
 * permission on cad_bomsetting, and otherwise logs FAIL and returns false. Counts returned by the
 * helper are summed, recorded per org and written as one success log.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.CostBomRouteRefreshHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 成本BOM刷新操作
 */
public class CostBomSettingOperExecutor implements Executor {

    private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

    /**
     * Compared with the refresh-BOM operation value; for any other key execute skips the whole
     * body and reaches the final return without writing a log.
     */
    private String operKey;

    public CostBomSettingOperExecutor(String operKey) {
        this.operKey = operKey;
    }

    //执行方法
    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        //校验运行参数，如果操作类型不对，则不执行。
        if (EntityOperEnum.OPER_REFRESHBOM.getValue().equals(operKey)) {
            // Total of refreshed records across orgs; for example, refreshBom returning 2 and 0
            // for two orgs gives 2, with two sub-detail rows.
            int sum = 0;
            List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
            if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_bomsetting", operKey, AutoExecInvEnum.FAIL.getName());
                return false;
            }
            // 执行权限校验
            boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(),
                    "cad_bomsetting", "47156aff000000ac");
            if (!hasPerm) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_bomsetting", operKey, AutoExecInvEnum.NO_PERM.getName());
                return false;
            }
            List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
            // The org ids to process come from the scheme's entries through the helper; ids the
            // empty check rejects are skipped below.
            List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
            for (Long orgId : orgList) {
                if (CadEmptyUtils.isEmpty(orgId)) {
                    continue;
                }
                // 每个核算组织单独加分布式锁
                String lockId = "CostBomSettingOperExecutor" + orgId;
                // The id joins the class name and the org id, so refresh runs for the same org
                // exclude each other without blocking other executors working on that org.
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本BOM自动同步锁", "CostBomSettingOperExecutor_0", "macc-sca-form"));
                boolean isLocked = lock.tryLock();
                // When the lock is not obtained, the org is skipped with no log entry and no
                // sub-detail row.
                if (isLocked) {
                    try {
                        int result = CostBomRouteRefreshHelper.refreshBom(orgId);
                        // A negative count is left out of the total and the sub-details; any
                        // exception from the refresh is logged, and the loop goes on with the next
                        // org.
                        if (result >= 0) {
                            sum = sum + result;
                            schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, 0L, result));
                        }
                    } catch (Exception e) {
                        logger.error(e);
                    } finally {
                        if (lock != null) {
                            lock.close();
                        }
                    }
                }
            }
            // Written after the loop whatever happened per org, so locked-out or failed orgs
            // simply add nothing to the total.
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), "cad_bomsetting", operKey, String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum), schemeLogSubDetail);
        }
        return true;
    }

}
