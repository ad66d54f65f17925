package kd.macc.sca.business.invocation.executor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 标准成本更新--执行算法类
 * The counterpart of StdCostCalcExecutor: it takes the successful tracking-number roll-ups
 * (sca_salorderstdcalclog, status "02") of the scheme's orgs that are not yet updated and stamps
 * them with the update time. getBussinessAndOperKeyNameMap has no label for this operation, so
 * no scheme log detail is written; buildSchemeLogDetail would throw on the unmapped key.
 */
public class StdCostUpdateExecutor implements Executor {

    private static final Log logger = LogFactory.getLog(StdCostUpdateExecutor.class);

    private static String OPR_KEY = "STDCOSTUPDATE";

    private String oprKey;

    public StdCostUpdateExecutor(String oprKey) {
        this.oprKey = oprKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Only the STDCOSTUPDATE key runs this executor; any other key returns false.
        if (!OPR_KEY.equals(getOprKey())) {
            return false;
        }
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            logger.info("核算组织为空，执行失败 #execute-{}", oprKey);
            return false;
        }
        //核算组织列表
        Set<Long> orgs = new HashSet<>(ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0));
        //只更新卷算成功且未更新的日志
        QFilter filter = new QFilter("org", "in", orgs);
        filter.and("status", "=", "02");
        filter.and("updatetime", "is null", null);
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog", "id,org,status,updatetime",
                new QFilter[]{filter});
        for (DynamicObject log : logs) {
            log.set("updatetime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(logs);
        logger.info("自动执行-标准成本更新，更新日志{}条。", logs.length);
        return true;
    }

    public String getOprKey() {
        return oprKey;
    }
}
