/*
 * Runs the resource-usage system import step of an auto-execution scheme when built with the
 * system-import operation key. After a permission check it gets two maps keyed by org, one of
 * manufacturing orgs and one of cost centers. For each org that has cost centers, it takes a
 * per-org distributed lock and sends the import to the cad resourceUseService. Each org's
 * successQty goes into a run total and a sub-detail, and the org's users get a message with that
 * count. One success entry is logged at the end, unless an org's import throws.
 */
package kd.macc.sca.business.invocation.executor;

import com.alibaba.fastjson.JSON;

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
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

public class ResourceUseOperExecutor implements Executor {

    private Log logger = LogFactory.getLog(ResourceUseOperExecutor.class);
    private String operKey;
    public ResourceUseOperExecutor(String operKey) {
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {

        // Any other operation key returns false with nothing logged.
        if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
            return false;
        }

        int sum = 0;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "sca_resourceuse", operKey, AutoExecInvEnum.FAIL.getName());
            return false;
        } else {
            // Permission is checked once, against sca_resourceuse, for the scheme's executor and
            // app; without it a single failure entry is logged.
            boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), "sca_resourceuse", "47156aff000000ac");
            if (!hasPerm) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "sca_resourceuse", operKey, AutoExecInvEnum.NO_PERM.getName());
                return false;
            }
            // Only index 0 of the rows is passed on; the cost centers come from the map lookup
            // below, not from the rows.
            List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
            // <manuorg/costcenter, <orgId, ids>> 组装了生产组织和成本中心的map

            Map<String, Map<Long, List<Long>>> orgAndManuOrgsCostCentersMap = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(orgList, autoExecSchemeDTO.getAppnum(), "sca_resourceuse");
            Map<Long, List<Long>> orgManuOrgs = orgAndManuOrgsCostCentersMap.get("manuorg"); //生产组织
            Map<Long, List<Long>> orgCostCenters = orgAndManuOrgsCostCentersMap.get("costcenter"); //成本中心

            // The loop runs over the cost-center map, so an org that has manufacturing orgs but no
            // cost centers is never imported.
            for (Map.Entry<Long, List<Long>> entry : orgCostCenters.entrySet()) {
                // <orgId, costCenterIds>
                if (kd.bos.orm.util.CollectionUtils.isEmpty(entry.getValue())) {
                    continue;
                }
                // Users are collected per org from the scheme rows, and they are messaged after
                // the lock is released.
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(entry.getKey(), orgCostAccountUserList);
                Integer sucQty = 0;

                // The lock is per org only, so two runs on the same org never import at the same
                // time, whatever their cost centers.
                String lockId = "ResourceUseOperExecutor" + entry.getKey();
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-资源耗用量自动归集锁", "ResourceUseOperExecutor_0", "macc-sca-form"));
                try {
                    boolean isLocked = lock.tryLock();
                    if (!isLocked) { //未得到锁 跳过
                        // This continue also skips the message to this org's users; the finally
                        // block still closes the lock.
                        continue;
                    } //获得锁
                    logger.info("自动执行-资源耗用量归集覆盖导入-" + "成本中心：" + JSON.toJSONString(entry.getValue()));
                    try {
                        Map<String, String> res = doInvokeBizService(entry, orgManuOrgs, autoExecSchemeDTO);
                        logger.info("资源耗用量归集返回值：" + res.toString());
                        if ("success".equalsIgnoreCase(res.get("type"))) {
                        } else {
                        }
                        // A missing successQty counts as zero. A non-numeric value throws here and
                        // is caught just below, which logs the org's failure and stops the run.
                        Integer successQty = Integer.parseInt(res.get("successQty") != null ? res.get("successQty") : "0");
                        sum += successQty;
                        sucQty += successQty;
                        // The sub-detail carries 0 for the cost account because one call imports
                        // all of the org's cost centers.
                        schemeLogSubDetail.add(new SchemeLogSubDetail(entry.getKey(), 0L, 0L, successQty));
                    } catch (Exception e) {
                        String detail = String.format(ResManager.loadKDString("核算组织【%s】导入数据失败。", "ResourceUseOperExecutor_4", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org", entry.getKey()));
                        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, "sca_resourceuse", operKey, detail);
                        logger.error("自动执行-资源耗用量归集覆盖导入(入口)：" + e);
                        logger.error(e);
                        // Returning here leaves the final success entry unwritten, so counts from
                        // orgs imported earlier in the run are not logged; the finally block still
                        // closes this org's lock.
                        return false;
                    }

                } catch (Exception e) {
                    logger.error("自动执行-资源耗用量归集覆盖导入(入口)：" + e);
                    // An exception from tryLock or the logging line lands here and is only logged;
                    // the loop goes on, and the users are then messaged with a count of 0.
                    logger.error(e);
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
                // 发提醒给相关用户
                if (!userIds.isEmpty()) {
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("资源耗用量归集执行成功，导入数据%s条。", "ResourceUseOperExecutor_3", "macc-sca-form"), sucQty));
                }
            }
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), "sca_resourceuse", operKey, String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum), schemeLogSubDetail);
        }
        return true;
    }

    /**
     * Passes null first, second and last, with the org id, its cost-center ids, its manufacturing
     * orgs (null when orgManuOrgs has no entry for it) and the scheme's app number in between; the
     * reply is cast to a string map.
     */
    private Map<String, String> doInvokeBizService(Map.Entry<Long, List<Long>> entry, Map<Long, List<Long>> orgManuOrgs, AutoExecSchemeDTO autoExecSchemeDTO) {
        return (Map) DispatchServiceHelper.invokeBizService("macc", "cad", "resourceUseService", "importResourceUse", new Object[]{
                null,
                null,
                entry.getKey(),
                entry.getValue(),
                orgManuOrgs.get(entry.getKey()),
                autoExecSchemeDTO.getAppnum(),
                null
        });
    }
}
