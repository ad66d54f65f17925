package kd.macc.sca.business.invocation.executor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 标准成本更新--执行算法类
 * The counterpart of StdCostCalcExecutor, reached through sca_salorderstdcalclog_UPDATE with any
 * operation other than STDCOSTCALC: it stamps the successful roll-ups (sca_salorderstdcalclog,
 * status "02") of the scheme's orgs that are not yet updated with the update time. The log detail
 * is written only when getBussinessAndOperKeyNameMap labels the operation key, since
 * buildSchemeLogDetail throws on an unlabelled key.
 */
public class StdCostUpdateExecutor implements Executor {

    private String oprKey;

    public StdCostUpdateExecutor(String oprKey) {
        this.oprKey = oprKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        boolean labelled = ScaAutoExecShemeHelper.getBussinessAndOperKeyNameMap().containsKey(oprKey);
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            if (labelled) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                    SchemeExecuteResultEnum.FAIL.getValue(), "sca_salorderstdcalclog", oprKey, AutoExecInvEnum.FAIL.getName());
            }
            return false;
        }
        //核算组织列表
        Set<Long> orgs = new HashSet<>(ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0));
        //只更新卷算成功且未更新的日志
        QFilter filter = new QFilter("org", "in", orgs);
        filter.and("status", "=", "02");
        filter.and("updatetime", "is null", null);
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog", "id,updatetime", new QFilter[]{filter});
        for (DynamicObject log : logs) {
            log.set("updatetime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(logs);
        if (labelled) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                SchemeExecuteResultEnum.SUCCESS.getValue(), "sca_salorderstdcalclog", oprKey, AutoExecInvEnum.SUCCESS.getName());
        }
        return true;
    }
}
