/*
 * Runs the cost-object collection step of an auto-execution scheme. After checking the operation
 * key, the org list and the executor's permission on cad_costobject for all listed orgs in one
 * call, execute calls the remote importCostObject service for each accounting org under a per-org
 * distributed lock. Multi-factory orgs pass their factories for cad_costobject together with the
 * cost centers resolved by getCenterIdsByManuOrgIds; single-factory orgs pass the org's own cost
 * centers and no factory list. Each org's successQty feeds the overall total, a per-org sub-detail
 * and a message to that org's users, and one success log is written at the end.
 */
package kd.macc.sca.business.invocation.executor;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

public class CostObjectOperExecutor implements Executor {

    private Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

    private String operKey;

    //初始化运行参数
    public CostObjectOperExecutor(String operKey) {
        this.operKey = operKey;
    }

    //执行方法
    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        //校验运行参数，如果操作类型不对，则不执行。
        if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
            return false;
        }

        // Reused for the factory cost-center lookup and for the import call;
        // getCenterIdsByManuOrgIds falls back to "sca" when it is empty.
        String appId = autoExecSchemeDTO.getAppnum();
        int sum = 0;
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_costobject", operKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
	    // 执行权限校验
        String orgIds = autoExecSchemeDTO.getOrgCostAccountUserList().stream().map(orgCostAccountUser -> orgCostAccountUser[0]).collect(Collectors.toList()).toString();
        boolean hasPerm = CadPermissionUtil.check(autoExecSchemeDTO.getExecutor(), orgIds, true, autoExecSchemeDTO.getAppnum(),
                "cad_costobject", "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_costobject", operKey, AutoExecInvEnum.NO_PERM.getName());
            return false;
        }
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        for (Long orgId : orgList) {
            // Resolved before locking and used after the lock is released. When the lock is not
            // obtained, continue also skips the message, so those users hear nothing for this org.
            List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(orgId, orgCostAccountUserList);
            // Per-org count used only in the user message, while sum covers all orgs.
            Integer sucQty = 0;
            String lockId = "CostObjectOperExecutor" + orgId;
            DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本核算对象自动归集锁", "CostObjectOperExecutor_0", "macc-sca-form"));
            try {
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    continue;
                }
                if (OrgHelper.isOrgEnableMultiFactory(orgId)) {//多工厂核算组织
                    // Factory orgs are found for cad_costobject and this app, then narrowed to
                    // cost centers by getCenterIdsByManuOrgIds, which returns {-1} when nothing
                    // matches.
                    List<Long> manuOrgIds = OrgHelper.getProOrgsByOrgEntity(orgId, "cad_costobject", autoExecSchemeDTO.getAppnum());
                    Set<Long> ccIds = getCenterIdsByManuOrgIds(orgId, manuOrgIds, appId);
                    Map<String, String> resultInfo = invokeBizMulService(orgId, ccIds, manuOrgIds, appId);
                    logger.info("成本核算对象自动归集返回值：" + resultInfo);
                    // A null map or a missing successQty parses as "0". A non-numeric value throws
                    // and is caught below, so that org gets no sub-detail row. For example, "7"
                    // adds 7 to both sum and sucQty.
                    Integer successQty = Integer.parseInt(resultInfo != null && resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                    if (resultInfo != null && successQty > 0) {
                        sum += successQty;
                        sucQty += successQty;
                    }
                    // Added for every org whose call returned, including a quantity of 0.
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, 0L, successQty));
                } else {//单工厂核算组织
                    List<Long> ccIds = OrgHelper.getCostCentersByOrg(orgId);
                    // No factory list is passed for a single-factory org; the cost-center list is
                    // wrapped in a set to fit invokeBizMulService's parameter.
                    Map<String, String> resultInfo = invokeBizMulService(orgId, Sets.newHashSet(ccIds), null, appId);
                    logger.info("成本核算对象自动归集返回值：" + resultInfo);
                    Integer successQty = Integer.parseInt(resultInfo != null && resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                    if (resultInfo != null && successQty > 0) {
                        sum += successQty;
                        sucQty += successQty;
                    }
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, 0L, successQty));
                }
            } catch (Exception e) {
                logger.error(e);
            } finally {
                if (lock != null) {
                    lock.close();
                }
            }
            // Runs after the finally block, so an org whose import threw still gets a message,
            // carrying the count reached so far, normally 0.
            if (!userIds.isEmpty()) {
                SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("成本核算对象归集执行成功，导入数据%s条。", "CostObjectOperExecutor_3", "macc-sca-form"), sucQty));
            }
        }
        // Written once after all orgs, with the grand total formatted into the success text.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), "cad_costobject", operKey, String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum), schemeLogSubDetail);
        return true;
    }

    /**
     * 调用成本核算对象导入服务
     *
     * @param orgid    组织ID
     * @param ccIds    成本中心
     * @param manuList 制造工厂
     * @param appId    应用编码
     * @return Map<String, String>
     */
    private Map<String, String> invokeBizMulService(Long orgid, Set<Long> ccIds, List<Long> manuList, String appId) {
        // The remote service reads arguments by position: org id third, cost centers fourth as a
        // new list copied from the set, factory list fifth, app number sixth, and the other slots
        // null.
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "costObjectService", "importCostObject", new Object[]{null, null, orgid, new ArrayList<Long>(ccIds), manuList, appId, null});
    }

    /**
     * Resolves the cost centers that serve the given factories of an accounting org, using two
     * queries in turn. First, cad_centermanuorg entries for the org, those factories and the app,
     * in bill status C and in effect now (effectdate <= now < expdate), give candidate cost-center
     * ids. Second, bos_costcenter keeps only the candidates with orgduty 4. For example,
     * candidates {101, 102} with only 101 at orgduty 4 give {101}.
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuList, String appId) {
        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        Set<Long> centerIds = new HashSet<>(20);
        Set<Long> allCenterIds = new HashSet<>(20);
        Date nowTime = new Date();
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and("manuorg", "in", manuList);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">", nowTime);
        qFilter.and("appnum", "=", appId);
        // try-with-resources closes each DataSet once it has been read.
        try (DataSet costCenterDs = QueryServiceHelper.queryDataSet("getCenterIdsByManuOrgIds", "cad_centermanuorg", "entryentity.costcenter as costcenterid", qFilter.toArray(), null)) {
            for (Row costCenter : costCenterDs) {
                allCenterIds.add(costCenter.getLong("costcenterid"));
            }
        }
        // The second query runs only when the first found candidates.
        if (!CadEmptyUtils.isEmpty(allCenterIds)) {
            QFilter ccFilter = new QFilter("id", "in", allCenterIds);
            ccFilter.and(new QFilter("orgduty", "=", 4L));
            try (DataSet basicCostCenterDs = QueryServiceHelper.queryDataSet("getCenterIds", "bos_costcenter", "id", ccFilter.toArray(), null)) {
                for (Row costCenter : basicCostCenterDs) {
                    centerIds.add(costCenter.getLong("id"));
                }
            }
        }
        // A lone -1 keeps the returned set non-empty, so the import call always receives at least
        // one cost-center id.
        if (CadEmptyUtils.isEmpty(centerIds)) {
            centerIds.add(-1L);
        }
        return centerIds;
    }


}
