/*
 * Runs period-end actual cost calculation through a remote service for each organization and cost
 * account pair in a scheme, then writes one log detail for the whole run. For each pair, execute
 * takes the CALC_CALCULATE mutex on the cost account, builds a JSON parameter from that account's
 * current period, and calls the service. It then reads calcStatus from the JSON reply, and the
 * mutex is released in a finally block. Pairs whose mutex cannot be taken, or that have no current
 * period, are skipped without a log entry. A failed status from any pair marks the whole run as
 * failed.
 */
package kd.macc.sca.business.invocation.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

public class ActCostCalcExecutor implements Executor {
    private static final Log logger = LogFactory.getLog(ActCostCalcExecutor.class);

    /**
     * This is the only operation key this executor acts on. With any other key, execute returns
     * false at once, logs nothing and writes no scheme log.
     */
    private static String OPR_KEY = "ACTCOSTCALC";

    private String entityName;

    private String oprKey;


    public ActCostCalcExecutor(String entityName, String oprKey) {
        this.entityName = entityName;
        this.oprKey = oprKey;
    }

    /**
     * Returns false only for a key mismatch or an empty pair list. Every other path returns true,
     * even when a calculation reported failure, so failure is visible only through the scheme log
     * result.
     */
    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        if(!OPR_KEY.equals(getOprKey())){
            return false;
        }
        // Each array holds the organization id at index 0 and the cost account id at index 1.
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (orgCostAccountUserList.isEmpty()) {
            logger.info("核算组织为空，执行失败 #execute-{}", entityName);
            return false;
        }
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>();

        // This starts as SUCCESS and can only change to FAIL, never back. Example: with three
        // accounts where the second returns calcStatus "3" and the third succeeds, the run is
        // still logged as FAIL.
        String calcResult = SchemeExecuteResultEnum.SUCCESS.getValue();
        if (!orgCostAccountUserList.isEmpty()) {
            for (Long[] ids : orgCostAccountUserList) {
                Long orgId = ids[0];
                Long costAccountId = ids[1];

                // A non-empty message means the lock is held elsewhere. The account is skipped
                // before the try, so finally never releases a lock this run did not take.
                String lockErrStr = AcaMutexHelper.requireMutex(AcaMutexEnum.CALC_CALCULATE, costAccountId);
                if (StringUtils.isNotEmpty(lockErrStr)) {
                    continue;
                }

                try {
                    JSONObject calcParam = buildCalcParam(orgId, costAccountId);
                    // No current period means there is nothing to calculate. Continuing from
                    // inside the try still runs finally, so the mutex is released.
                    if(calcParam == null){
                        continue;
                    }

                    String result = invokeBizService(calcParam);

                    // A reply that parses to null or has no calcStatus leaves calcResult
                    // unchanged, so it counts as success.
                    JSONObject resultObj = JSON.parseObject(result);
                    if (resultObj != null && resultObj.containsKey("calcStatus")) {
                        String calcStatus = resultObj.getString("calcStatus");
                        if ("3".equals(calcStatus)) {
                            calcResult = SchemeExecuteResultEnum.FAIL.getValue();
                        }
                    }
                } finally {
                    // Releasing in finally frees the lock even if building the parameter or the
                    // service call throws. The exception then propagates out of execute, and no
                    // scheme log is written.
                    AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_CALCULATE, costAccountId);
                }
            }
        }

        // The text is the localized word for fail or success, chosen by calcResult, and it goes
        // into the scheme log detail.
        String detailResult = calcResult.equals(SchemeExecuteResultEnum.FAIL.getValue()) ? ResManager.loadKDString("失败", "ActCostCalcExecutor_0", "macc-sca-form") : ResManager.loadKDString("成功", "ActCostCalcExecutor_1", "macc-sca-form");
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, calcResult, entityName, oprKey, detailResult, schemeLogSubDetail);
        return true;
    }


    /**
     * Collects organization, cost account, current period id, the period's begin and end dates
     * formatted as yyyy-MM-dd HH:mm:ss, and the account's currency. Fixed calculation options are
     * added after these. Returns null when the cost account has no current period.
     */
    private JSONObject buildCalcParam(Long orgId, Long costAccountId){
        JSONObject calcParamJs = new JSONObject();

        calcParamJs.put("org", orgId);
        calcParamJs.put("costaccount", costAccountId);
        //当前期间
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if(curPeriod == null){
            return null;
        }
        calcParamJs.put("period", curPeriod.getLong("id"));

        calcParamJs.put("startDate", DateUtils.formatDate(curPeriod.getDate("begindate"), "yyyy-MM-dd HH:mm:ss"));
        calcParamJs.put("endDate", DateUtils.formatDate(curPeriod.getDate("enddate"), "yyyy-MM-dd HH:mm:ss"));

        calcParamJs.put("currencyId", CurrencyHelper.getCurrency(costAccountId));

        calcParamJs.put("allinvmatcalout", true);
        calcParamJs.put("calcreduct", false);
        calcParamJs.put("calccmpanal", false);
        calcParamJs.put("conversionsubdetail", false);
        calcParamJs.put("nestmatcheck", 4000);
        calcParamJs.put("matlevelonecalout", true);
        calcParamJs.put("nestmatautorework", false);
        calcParamJs.put("importfacttransfer", false);
        calcParamJs.put("calcsize", 1);
        calcParamJs.put("negaunitpricedeal", false);
        calcParamJs.put("calSchemeId", 0L);

        return calcParamJs;
    }


    /**
     * Calls actPeriodEndCalc of ActCostCalcService through the dispatch service, with app keys
     * "macc" and "aca". The parameter is sent as a JSON string, and the reply is cast to String.
     */
    private String invokeBizService(JSONObject calcParam) {
        return (String) DispatchServiceHelper.invokeBizService("macc", "aca",
                "ActCostCalcService", "actPeriodEndCalc",
                new Object[]{calcParam.toString()});
    }

    /**
     * The execute guard reads this to compare the stored key with OPR_KEY.
     */
    public String getOprKey() {
        return oprKey;
    }


}
