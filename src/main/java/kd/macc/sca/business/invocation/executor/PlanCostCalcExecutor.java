/*
 * Starts the plan cost auto-calculation for every non-empty organization id in a scheme and writes
 * one log detail with the outcome. The call runs only when the operation key given to the
 * constructor equals PLANCOSTCALC. The remote autoCalc service does the work, and its status and
 * count decide the result and the log text.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

public class PlanCostCalcExecutor implements Executor {

    private static final Log logger = LogFactory.getLog(PlanCostCalcExecutor.class);

    /**
     * The only operation key this executor acts on. Any other key makes execute return false
     * without logging.
     */
    private static String OPR_KEY = "PLANCOSTCALC";

    private String entityName;

    private String oprKey;

    public PlanCostCalcExecutor(String entityName, String oprKey) {
        this.entityName = entityName;
        this.oprKey = oprKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {

        if (!OPR_KEY.equals(getOprKey())) {
            return false;
        }

        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // A set, so an organization that appears in several org/cost account/user entries is
        // passed only once.
        Set<Long> orgs = new HashSet<>(5);
        if (!orgCostAccountUserList.isEmpty()) {
            for (Long ids[] : orgCostAccountUserList) {
                // Only index 0 (the organization) of each entry is read, and ids that
                // CadEmptyUtils treats as empty are dropped.
                if (!CadEmptyUtils.isEmpty(ids[0])) {
                    orgs.add(ids[0]);
                }
            }
        }

        // An empty input list, or one whose ids are all empty, fails here.
        if (orgs.isEmpty()) {
            logger.info("核算组织为空，执行失败 #execute-{}", entityName);
            return false;
        }

        logger.info("PlanCostCalcExecutor#execute-{}", entityName);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc", "cad", "PlanCostService",
                "autoCalc", new Object[]{orgs});
        // The status is unboxed directly from the result map. The count is passed into the message
        // as an Object.
        boolean status = (boolean) result.get("status");
        Object count = result.get("count");
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);

        // The log uses the fixed entity sca_plancostcalclog, not the constructor's entityName, and
        // an empty sub detail list.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                status ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(), "sca_plancostcalclog", oprKey,
                String.format(AutoExecInvEnum.SUCCESSCALCCOUNT.getName(), count), schemeLogSubDetail);

        return status;
    }

    public String getOprKey() {
        return oprKey;
    }
}
