package kd.macc.sca.algox.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the difference allocation check engine's report start: a new legality check report
 * (sca_restore_calcreport, billtype "1", type "2" running) of the org, cost account and period of
 * the calculation parameters, without items; the check task fills it.
 */
public class RestoreCheckHelper {

    public static Long initDiffCheckCalcReport(String param) {
        JSONObject calcParam = JSONObject.parseObject(param);
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport");
        report.set("taskname", ResManager.loadKDString("差异分摊计算合法性检查报告", "RestoreCheckHelper_0", "macc-sca-algox"));
        report.set("billtype", "1");
        report.set("type", "2");
        report.set("org", calcParam.getLong("org"));
        report.set("costaccount", calcParam.getLong("costaccount"));
        report.set("period", calcParam.getLong("period"));
        report.set("calcdate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{report});
        return report.getLong("id");
    }
}
