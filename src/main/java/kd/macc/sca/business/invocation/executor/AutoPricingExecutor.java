/*
 * Runs purchase price fetching for the cost price list through AutoPricingServiceImpl in a single
 * call covering all configured orgs. Org ids and cost account ids are taken from the scheme's
 * rows. The service result gives the status, a total count, an error message, and a count for each
 * org. The scheme log is then written with one sub-detail per org, and the service status is
 * returned.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.mservice.AutoPricingServiceImpl;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

/**
 * 采购取价
 */
public class AutoPricingExecutor implements Executor {

    private final static Log logger = LogFactory.getLog(AutoPricingExecutor.class);

    /**
     * Any other operation key returns false without writing a scheme log.
     */
    private static String OPR_KEY = "PURCHASEPRICING";

    private String entityName;
    private String oprKey;
    

    public AutoPricingExecutor(String entityName, String oprKey) {
        this.entityName = entityName;
        this.oprKey = oprKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO param) {
        if (!OPR_KEY.equals(oprKey)) {
            return false;
        }
        // The set removes duplicate org ids, while the account list keeps duplicates and their
        // order.
        Set<Long> orgList = new HashSet<>(15);
        List<Long> accountList = new ArrayList<>(15);
        for(Long[] orgAccount :  param.getOrgCostAccountUserList()){
            // Each row is read as [0] org and [1] cost account, and an empty value is skipped only
            // for its own position.
            if(!CadEmptyUtils.isEmpty(orgAccount[0])) {
                orgList.add(orgAccount[0]);
            }
            if(!CadEmptyUtils.isEmpty(orgAccount[1])) {
                accountList.add(orgAccount[1]);
            }
        }

        // With no org configured, the failure is only logged here and no scheme log is written.
        if (orgList.isEmpty()) {
            logger.info("标准成本卷算价目表采购取价==>{},当前自动执行方案未配置核算组织,执行失败", entityName);
            return false;
        }

        AutoPricingServiceImpl autoPricingService = new AutoPricingServiceImpl();
        Map<String,Object> result = autoPricingService.execute(entityName, new ArrayList<>(orgList), accountList, param.getExecutor(),
                null, param.getAppnum(), null);
        boolean status = (Boolean)result.get("status");
        // A missing count is shown as 0.
        Object count =result.get("count")==null ? 0: result.get("count");
        List<SchemeLogSubDetail> schemeLogSubDetail =new ArrayList<>(10);
        for (Long org :orgList) {
            // Each org's count is looked up under its id as a string, e.g. org 100 uses the key
            // "100".
            int subCount = (Integer)result.get(String.valueOf(org));
            schemeLogSubDetail.add(new SchemeLogSubDetail(org, 0L, 0L, subCount));
        }
        logger.info("自动执行方案采购取价构建日志参数,param==>{},status==>{}", param, status);
        ScaAutoExecShemeHelper.buildSchemeLogDetail(param,
                status ? SchemeExecuteResultEnum.SUCCESS.getValue() : SchemeExecuteResultEnum.FAIL.getValue(),
                entityName, oprKey, status ?  String.format(AutoExecInvEnum.SUCCESSCALCCOUNT.getName(),count):
                        result.get("errMsg").toString(),schemeLogSubDetail);
        return status;
    }
}
