package kd.macc.sca.servicehelper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;

/**
 * Stand-in for the finished-product settlement engine: it settles the not-executed auto
 * settlement logs (sca_autocalclog, status "01") of the org and cost accounts, setting each to
 * success ("03") with one more try, lastexecdate now and an execlog naming the operation, and
 * returns {"calcExec": {"&lt;costAccountId&gt;": count}} for the accounts that had logs. While
 * another settlement of the org runs, it returns {"msg": "mutex"} and settles nothing.
 */
public class CostCalcServiceHelper {

    public static String autoFinishCalc(Long orgId, List<Long> costAccountIds, String operKey) {
        DLock lock = DLock.create("CostCalcServiceHelper_autoFinishCalc" + orgId);
        if (!lock.tryLock()) {
            JSONObject busy = new JSONObject();
            busy.put("msg", "mutex");
            return busy.toJSONString();
        }
        try {
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("costaccount", "in", costAccountIds);
            filter.and("status", "=", AutoCalcStatusEnum.NOT_EXECUTE.getValue());
            DynamicObject[] logs = BusinessDataServiceHelper.load("sca_autocalclog",
                    "id,costaccount,status,trytimes,lastexecdate,execlog", new QFilter[]{filter});
            Date now = TimeServiceHelper.now();
            Map<String, Integer> calcExec = new LinkedHashMap<>();
            for (DynamicObject log : logs) {
                log.set("status", AutoCalcStatusEnum.SUCCESS.getValue());
                log.set("trytimes", log.getInt("trytimes") + 1);
                log.set("lastexecdate", now);
                log.set("execlog", "完工结算成功（" + operKey + "）。");
                calcExec.merge(String.valueOf(log.getLong("costaccount.id")), 1, Integer::sum);
            }
            SaveServiceHelper.save(logs);
            JSONObject result = new JSONObject();
            result.put("calcExec", calcExec);
            return result.toJSONString();
        } finally {
            lock.close();
        }
    }
}
