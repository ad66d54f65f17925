/*
 * Refreshes cost routes for each accounting organization when the executor's operation key is the
 * refresh-route key, then writes one scheme log entry for the run. It first checks that the
 * filtered organization list is not empty and that the executing user holds the required
 * permission; either failure is logged as FAIL and returns false. Each organization is refreshed
 * under its own distributed lock, and its positive or zero row count is added to the total and to
 * a per-organization sub-detail.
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

public class CostRouterSettingOperExecutor implements Executor {

    private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

    /**
     * Set once at construction; execute only does work when it matches the refresh-route key.
     */
    private String operKey;

    public CostRouterSettingOperExecutor(String operKey) {
        this.operKey = operKey;
    }

    /**
     * 只需要有权限 并且组织数据不为空 就执行
     */

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Any other key skips the whole block and still returns true, without writing any log
        // entry.
        if(EntityOperEnum.OPER_REFRESHROUTE.getValue().equals(this.operKey)){
            int sum = 0;
            //过滤后的组织成本会计科目用户集合
            List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
            // The empty check comes before the permission check, so an empty or null list is
            // logged as FAIL even for a user without permission.
            if (CollectionUtils.isEmpty(orgCostAccountUserList)) { // 没有组织科目过滤
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_routersetting", this.operKey, AutoExecInvEnum.FAIL.getName());
                return false;
            }
            // One permission check for the whole run, against the route-setting entity, not one
            // per organization.
            boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), "cad_routersetting", "47156aff000000ac");
            if (!hasPerm) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_routersetting", this.operKey, AutoExecInvEnum.NO_PERM.getName());
                return false;//没有查看权限 不继续执行
            }
            //保存执行成功信息
            List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
            List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList,0);
            for(Long orgId : orgList){
                // Ids the helper reports as empty are skipped without a lock, a refresh or a
                // sub-detail row.
                if(CadEmptyUtils.isEmpty(orgId)){
                    continue;
                }

                // The key contains the organization id, so concurrent runs on the same
                // organization exclude each other while different organizations do not.
                String lockId = "CostRouterSettingOperExecutor" + orgId;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本工艺路线自动同步锁", "CostRouterSettingOperExecutor_0", "macc-sca-form", new Object[0]));
                // 加锁
                boolean isLocked = lock.tryLock();
                // tryLock does not wait: a locked organization is skipped silently and gets no
                // sub-detail.
                if (!isLocked) {
                    continue;
                }
                try {
                    int result = CostBomRouteRefreshHelper.refreshRoute(orgId);
                    // Negative results are neither counted nor logged; for example results 3, -1
                    // and 2 give a sum of 5 and two sub-detail rows.
                    if(result >= 0){
                        sum += result;
                        schemeLogSubDetail.add(new SchemeLogSubDetail(orgId,0L,0L,result));
                    }
                } catch (Exception e) {
                    logger.error(e);
                } finally {
                    if (lock != null) {
                        // 释放锁
                        lock.close();
                    }
                }
            }
            // Written once after the loop with the total formatted into the message, however many
            // organizations were skipped or failed.
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),"cad_routersetting",this.operKey,String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(),sum),schemeLogSubDetail);
        }
        return true ;
    }
}
