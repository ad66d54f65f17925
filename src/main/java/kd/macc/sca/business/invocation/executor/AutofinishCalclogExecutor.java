/*
 * Runs automatic finish calculation for each accounting org over the cost accounts configured in
 * the scheme. Rows are grouped into a map from org to a set of accounts, and
 * CostCalcServiceHelper.autoFinishCalc is called once per org. The returned JSON's "calcExec"
 * object maps account id to a count and becomes the sub-details. Configured accounts missing from
 * it are logged with count 0, and a single SUCCESS scheme log is written at the end.
 */
package kd.macc.sca.business.invocation.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.servicehelper.CostCalcServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 计算结果
 *
 */
public class AutofinishCalclogExecutor implements Executor {

    private final static Log logger = LogFactory.getLog(AutofinishCalclogExecutor.class);

    private String operKey;

    private String entityName;

    public AutofinishCalclogExecutor(String entityName, String operKey) {
        this.operKey = operKey;
        this.entityName = entityName;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // A null or empty list writes a FAIL log and returns false.
        if(CollectionUtils.isEmpty(orgCostAccountUserList)){
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    entityName, operKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
        Map<Long, Set<Long>> orgAccountMap = new HashMap<>(16);
        if (!orgCostAccountUserList.isEmpty()) {
            orgCostAccountUserList.forEach(orgAccount->{
                // computeIfAbsent registers the org even when none of its accounts are kept, so
                // that org is still calculated with an empty account list.
                Set<Long> account = orgAccountMap.computeIfAbsent(orgAccount[0], t -> new HashSet<>());
                // Only non-null, positive account ids are kept, and duplicates collapse in the
                // set.
                if (orgAccount[1] !=null && orgAccount[1] > 0L){
                    account.add(orgAccount[1]);
                }
            });
        }

        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        for (Map.Entry<Long,Set<Long>> entry :orgAccountMap.entrySet()){
            String result = CostCalcServiceHelper.autoFinishCalc(entry.getKey(), new ArrayList<>(entry.getValue()), operKey);
            logger.info("自动完工结算-操作类型：{}，核算组织id：{}，成本账薄：{}，计算结果：{}", operKey, entry.getKey(), entry.getValue(),result);
            Set<Long> calcAccounts = Sets.newHashSetWithExpectedSize(10);
            // The result is parsed as a JSON object, and calcExec is read as a string and parsed a
            // second time into a map.
            JSONObject jsonObject = JSON.parseObject(result);
            String calcExecJson = jsonObject.getString("calcExec");
            if(!StringUtils.isEmpty(calcExecJson)){
                Map<Object, Object> costexecMap = JSON.parseObject(calcExecJson, Map.class);
                for (Map.Entry<Object,Object> costentry : costexecMap.entrySet()){
                    // Keys and values are converted through toString, e.g. {"5":3} gives account 5
                    // with count 3.
                    Long accountId = Long.valueOf(costentry.getKey().toString());
                    calcAccounts.add(accountId);
                    schemeLogSubDetail.add(new SchemeLogSubDetail(entry.getKey(), 0L, accountId,
                            Integer.parseInt(costentry.getValue().toString())));
                }
            }
            // Every configured account appears in the log; the ones the calculation did not report
            // get count 0.
            for (Long account : entry.getValue()){
                if(!calcAccounts.contains(account)){
                    schemeLogSubDetail.add(new SchemeLogSubDetail(entry.getKey(), 0L, account, 0));
                }
            }
        }
        // SUCCESS is written once after every org has been processed, and the individual results
        // are not checked.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),
                entityName, operKey, AutoExecInvEnum.SUCCESS.getName(),schemeLogSubDetail);
        return true;
    }
}
