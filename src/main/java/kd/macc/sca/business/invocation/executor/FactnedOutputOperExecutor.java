/*
 * Imports completed-output quantities from the internal system into the completed-output bill for
 * each accounting organization, then logs and notifies. Work runs only for the system-import
 * operation key, a non-empty filtered organization list and a user with the required permission;
 * otherwise it returns false, logging FAIL for the last two cases. A helper maps each organization
 * to its cost centers and manufacturing organizations. Per organization, under a distributed lock,
 * a cad business service does the import, and the returned success count feeds the run total, a
 * sub-detail row and a message to that organization's users.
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

public class FactnedOutputOperExecutor implements Executor {

    private Log logger = LogFactory.getLog(FactnedOutputOperExecutor.class);

    private String operKey;

    public FactnedOutputOperExecutor(String operKey) {
        this.operKey = operKey;
    }

    /**
     * 只需要有权限 并且组织数据不为空 就执行
     */
    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Unlike the route executor, a non-matching key returns false here.
        if(!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(this.operKey)){
            return false;
        }
        int sum = 0;
        //过滤后的组织成本会计科目用户集合
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) { // 没有组织科目过滤
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_factnedoutputbill", this.operKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), "cad_factnedoutputbill", "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_factnedoutputbill", this.operKey, AutoExecInvEnum.NO_PERM.getName());
            return false;//没有查看权限 不继续执行
        }

        //保存执行成功信息
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList,0);
        // The helper returns two maps under the keys "manuorg" and "costcenter", each keyed by
        // accounting organization id, and both are read with the same key below.
        Map<String, Map<Long,List<Long>>> orgAndManuOrgsCostCentersMap = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(orgList,autoExecSchemeDTO.getAppnum(),"cad_factnedoutputbill");
        Map<Long, List<Long>> orgManuOrgs = orgAndManuOrgsCostCentersMap.get("manuorg");
        Map<Long, List<Long>> orgCostCenters = orgAndManuOrgsCostCentersMap.get("costcenter");
        //遍历各组织的成本中心
        for(Map.Entry<Long, List<Long>> entry : orgCostCenters.entrySet()){
            if(kd.bos.orm.util.CollectionUtils.isEmpty(entry.getValue())){
                continue;
            }
            // Users are looked up from the filtered rows for this organization and receive the
            // message after the import.
            List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(entry.getKey(), orgCostAccountUserList);
            // sucQty counts this organization only, for its message, while sum accumulates over
            // all organizations for the final log.
            Integer sucQty = 0;
            String lockId = "FactnedOutputOperExecutor" + entry.getKey();
            DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-完工入库数量自动归集锁", "FactnedOutputOperExecutor_0", "macc-sca-form", new Object[0]));
            try {
                // 加锁
                boolean isLocked = lock.tryLock();
                // This continue still runs the finally block, but it also skips the message and
                // the sub-detail for this organization.
                if (!isLocked) {
                    continue;
                }
                logger.info("自动执行-完工产量归集覆盖导入-成本中心："+ JSON.toJSONString(entry.getValue()));


                // Arguments in order: two nulls, the organization id, its cost centers, its
                // manufacturing organizations (null if the helper has none for it), the app number
                // and a trailing null.
                Map<String, String> resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc",
                        "cad",
                        "factnedOutPutService",
                        "importCompletion",
                        new Object[]{null, null, Long.parseLong(entry.getKey().toString()),entry.getValue(),orgManuOrgs.get(entry.getKey()),autoExecSchemeDTO.getAppnum(),null});
                logger.info("完工产量归集返回值："+resultInfo);
                // A null map or a missing "successQty" counts as "0"; {"successQty":"12"} gives
                // 12, while a non-numeric string throws and is handled as an import failure below.
                Integer successQty = Integer.parseInt(resultInfo != null && resultInfo.get("successQty") != null ? resultInfo.get("successQty") :"0");
                // Only positive counts are added to the totals.
                if(resultInfo !=null && successQty>0){
                    sum += successQty;
                    sucQty += successQty;
                }
                // A sub-detail row is added whenever the call returns, even with a count of zero.
                schemeLogSubDetail.add(new SchemeLogSubDetail(Long.parseLong(entry.getKey().toString()),0L,0L, successQty));
            } catch (Exception e) {
                // A failure gets its own log detail with a null result and the organization name
                // from bos_org. There is no sub-detail row, and the loop continues.
                String detail = String.format(ResManager.loadKDString("核算组织【%s】从内部系统导入失败。", "FactnedOutputOperExecutor_5", "macc-sca-form", new Object[0]),ScaAutoExecShemeHelper.getNameById("bos_org",Long.parseLong(entry.getKey().toString())));
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, "cad_factnedoutputbill", this.operKey,
                        detail);
                logger.error(e);
            }finally {
                if (lock != null) {
                    // 释放锁
                    lock.close();
                }
            }
            //发消息
            if(!userIds.isEmpty()){
                SendMessageHelper.sendMCMessage(userIds,
                        String.format(ResManager.loadKDString("完工产量归集执行成功，导入数据%s条。", "FactnedOutputOperExecutor_6", "macc-sca-form", new Object[0]), sucQty));
            }
        }
        // A single SUCCESS entry carries the overall total, and true is returned even if every
        // organization's import failed.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),"cad_factnedoutputbill",this.operKey,String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(),sum),schemeLogSubDetail);
        return true;
    }
}
