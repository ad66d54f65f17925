/*
 * Runs work-hours fee collection for an automatic execution scheme. The run is checked first: the
 * scheme's row list must not be empty, and the scheme executor must hold a specific permission on
 * entityName. Each org is then resolved to its cost accounts, and the org's enabled cost centers
 * with orgduty 4 are queried. Each org/cost-account pair is handled under a distributed lock. Only
 * for the "eca" app with the import key is the remote WorkHoursFeeService.importWorkHoursFee
 * called, and its success counts are summed. Users for the pair are then messaged. A final success
 * log entry closes the run.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 工时费用归集执行器
 */
public class WorkFeeOperExecutor implements Executor {

    private Log logger = LogFactory.getLog(WorkFeeOperExecutor.class);

    /**
     * Used as the permission target and as the entity in every log entry.
     */
    private String entityName;
    /**
     * Chooses between the import branch and a plain success log.
     */
    private String operKey;

    public WorkFeeOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if(CollectionUtils.isEmpty(orgCostAccountUserList)) {
            //执行失败
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
        // The check uses the scheme's executor and app number; on denial a NO_PERM failure entry
        // is written and nothing else runs.
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), this.entityName, "80513208000000ac");
        if(!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, AutoExecInvEnum.NO_PERM.getName());
            return false;
        }
        int sum = 0;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
        // Org ids and cost account ids come from columns 0 and 1 of the rows, then the helper maps
        // each org to its cost accounts for this app.
        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds, autoExecSchemeDTO.getAppnum());
        //<orgId,costaccountId>
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            List<Long> costAccounts = orgCostAccount.getValue();
            // An org with no cost accounts is skipped before the cost center query.
            if (CollectionUtils.isEmpty(costAccounts)) {
                continue;
            }
            QFilter qFilter = new QFilter("accountorg", "=", orgCostAccount.getKey());
            qFilter.and("enable", "=", Boolean.TRUE);
            qFilter.and("orgduty", "=", 4L);
            List<Object> costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", qFilter.toArray(), null, -1);
            List<Long> costCenterIds = new ArrayList<>(costCenterIdList.size());
            // Primary keys arrive as Object and are converted to Long by parsing their string
            // form.
            costCenterIdList.forEach(s -> costCenterIds.add(Long.parseLong(String.valueOf(s))));
            for (Long costAccount : costAccounts) {
                // The period's id is used only in the eca import branch.
                DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccount);
                //获取人员id
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount, orgCostAccountUserList);
                Integer sucQty = 0;
                // The id joins the class simple name, org id and cost account, e.g. org 1 and
                // account 10 give "WorkFeeOperExecutor110".
                String lockId = WorkFeeOperExecutor.class.getSimpleName() + orgCostAccount.getKey() + costAccount;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-工时费用归集锁", "WorkFeeOperExecutor_0", "macc-sca-form"));
                try {
                    boolean isLocked = lock.tryLock();
                    // A pair whose lock is held elsewhere is skipped after finally closes the
                    // lock, so it gets no sub-detail and no message.
                    if(! isLocked) {
                        continue;
                    }
                    //ECA集成
                    if ("eca".equals(autoExecSchemeDTO.getAppnum()) && EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
                        try {
                            Map<String, String> resultInfo = executeInvoke(orgCostAccount.getKey(), costAccount, currentPeriod.getLong("id"), costCenterIds, autoExecSchemeDTO.getAppnum());
                            // A missing successQty counts as zero; "12" adds 12 to both sum and
                            // this pair's sub-detail.
                            Integer successQty = resultInfo.get("successQty") != null ? Integer.valueOf(resultInfo.get("successQty")) : 0;
                            sum += successQty;
                            sucQty = successQty;
                            schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, successQty));
                        } catch (Exception e) {
                            String detail = String.format(ResManager.loadKDString("核算组织【%s】导入数据失败。", "WorkFeeOperExecutor_4", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey()));
                            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                                    null, entityName, operKey, detail);
                            logger.error(e);
                            return false;
                        }
                    }
                } catch (Exception e) {
                    logger.error(e);
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
                //发送消息
                if (!userIds.isEmpty()) {
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("工时费用归集执行成功，数据%s条。",
                        "WorkFeeOperExecutor_2", "macc-sca-form"), sucQty));
                }
            }
        }
        // For the import key, the entry carries the summed count and the sub-details; otherwise a
        // plain success entry is written without details.
        if(EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
            //执行成功
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                    SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey, String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum), schemeLogSubDetail);
        } else {
            //执行成功
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                    SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey, AutoExecInvEnum.SUCCESS.getName());
        }
        return true;
    }

    /**
     * Passes org, cost account, period id, cost center ids, app number and a trailing null, and
     * reads the result as a String-to-String map.
     */
    private Map<String, String> executeInvoke(Long orgId, Long costAccount, long periodId, List<Long> costCenterIds, String appNum) {
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "eca", "WorkHoursFeeService", "importWorkHoursFee", new Object[]{orgId, costAccount, periodId, costCenterIds, appNum,  null});
    }
}
