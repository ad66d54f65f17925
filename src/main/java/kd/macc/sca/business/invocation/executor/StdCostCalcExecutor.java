/*
 * Runs the standard-cost calculation for an automatic execution scheme and records one scheme log
 * entry for it. The scheme's org/cost-account/user rows are grouped by org, and the set of org ids
 * is sent to the remote cad StdCostService.doCalc. The log ids it returns are loaded, and only
 * those with status "02" are counted per org. Each org's count is written as a sub-detail for
 * every one of its cost accounts, and orgs with no counted logs get zero. The work runs only when
 * the key given to the constructor equals STDCOSTCALC.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 标准成本核算--执行算法类
 */
public class StdCostCalcExecutor implements Executor {

    private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

    /**
     * The only operation key this executor acts on; execute compares the instance key against it.
     */
    private static String OPR_KEY ="STDCOSTCALC";

    private String oprKey;

    public StdCostCalcExecutor(String oprKey) {
        this.oprKey = oprKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Any other key returns false at once, and no scheme log entry is written.
        if(!OPR_KEY.equals(getOprKey())) {
            return false;
        }
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // A null or empty list writes a failure entry and returns false without calling the
        // service.
        if(CollectionUtils.isEmpty(orgCostAccountUserList)) {
            //执行失败
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                SchemeExecuteResultEnum.FAIL.getValue(), "sca_salorderstdcalclog", oprKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
        //核算组织列表
        Set<Long> orgs = new HashSet<>(5);
        //<组织，成本账簿id,操作员>
        Map<Long, List<Long[]>> orgCostAccountMap = new HashMap<>(16);
        // Index 0 of each row is the org id and index 1 the cost account; rows
        // {1,10,u},{1,11,u},{2,20,u} give 1→two rows and 2→one row.
        for(Long[] orgCostAccountUser : orgCostAccountUserList) {
            Long orgId = orgCostAccountUser[0];
            orgCostAccountMap.computeIfAbsent(orgId, p-> new ArrayList<>()).add(orgCostAccountUser);
        }
        //获取核算组织列表
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        // orgs is a set, so an org id that appears in several rows is sent once.
        orgs.addAll(orgList);
        int sum = 0;
        boolean status = true;
        try {
            // The second argument is null, and the result is read as a list of log ids; any
            // exception in this block turns status to false.
            List<Long> results = (List<Long>) DispatchServiceHelper.invokeBizService("macc", "cad", "StdCostService", "doCalc",
                new Object[]{orgs, null});
            //按组织汇总成功日志数
            Map<Long, List<Long>> successLogIdsMap = getSuccessLogIds(results);
            // Each cost account of an org gets a sub-detail carrying the org's whole count, while
            // sum adds it once; org 1 with 3 logs and two cost accounts gives two details of 3 and
            // sum += 3.
            for(Map.Entry<Long, List<Long>> entry: successLogIdsMap.entrySet()) {
                Long org = entry.getKey();
                List<Long> logs = entry.getValue();
                List<Long[]> orgCostAccounts = orgCostAccountMap.get(org);
                for(Long[] orgCostAccount : orgCostAccounts) {
                    schemeLogSubDetail.add(new SchemeLogSubDetail(org, 0L, orgCostAccount[1], logs.size()));
                }
                sum += logs.size();
                // After this loop, orgs holds only orgs with no counted logs, and the next loop
                // reports them with zero.
                orgs.remove(org);
            }
            for(Long org : orgs) {
                List<Long[]> orgCostAccounts = orgCostAccountMap.get(org);
                for(Long[] orgCostAccount : orgCostAccounts) {
                    schemeLogSubDetail.add(new SchemeLogSubDetail(org, 0L, orgCostAccount[1],0));
                }
            }
        }catch (Exception e) {
            logger.error("自动执行-跟踪号卷算异常。", e);
            status = false;
        }
        //执行成功或失败
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
            status ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(), "sca_salorderstdcalclog", oprKey, String.format(AutoExecInvEnum.SUCCESSCALCCOUNT.getName(), sum), schemeLogSubDetail);
        // The message is formatted with sum whether the result is success or failure.
        return status;
    }

    /**
     * 获取成功的跟踪号卷算日志id
     * */
    private Map<Long, List<Long>> getSuccessLogIds(List<Long>  salOrderLogIds) {
        Map<Long, List<Long>> orgSalOrderIdsMap = new HashMap<>(16);
        if(CadEmptyUtils.isEmpty(salOrderLogIds)) {
            return orgSalOrderIdsMap;
        }
        QFilter filter = new QFilter("id", "in", salOrderLogIds);
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog", "id,org,status",
                new QFilter[]{filter});
        for(DynamicObject log : logs) {
            //只收集状态为02的日志
            String status = log.getString("status");
            // Logs with any other status are dropped, so an org whose logs all differ ends up in
            // the zero branch.
            if("02".equals(status)) {
            orgSalOrderIdsMap.computeIfAbsent(log.getLong("org.id"), p-> new ArrayList<>()).add(log.getLong("id"));
            }
        }
        return  orgSalOrderIdsMap;
    }

    public String getOprKey() {
        return oprKey;
    }
}
