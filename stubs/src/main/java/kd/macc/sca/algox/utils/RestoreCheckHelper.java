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
        DynamicObject report = newReport(ResManager.loadKDString("差异分摊计算合法性检查报告", "RestoreCheckHelper_0", "macc-sca-form"), "1",
                calcParam.getLong("org"), calcParam.getLong("costaccount"), calcParam.getLong("period"));
        SaveServiceHelper.save(new DynamicObject[]{report});
        return report.getLong("id");
    }

    /** A new, unsaved sca_restore_calcreport of the org, cost account and period, running (type "2") since now. */
    static DynamicObject newReport(String taskName, String billType, Object org, Object costAccount, Object period) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport");
        report.set("taskname", taskName);
        report.set("billtype", billType);
        report.set("type", "2");
        report.set("org", org);
        report.set("costaccount", costAccount);
        report.set("period", period);
        report.set("calcdate", TimeServiceHelper.now());
        return report;
    }
}
