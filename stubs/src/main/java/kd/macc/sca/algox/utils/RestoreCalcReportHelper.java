package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the difference allocation engine's report start: a new calculation report
 * (sca_restore_calcreport "差异分摊计算报告", type "2" running, billtype the task type) of the
 * wizard's org, cost account and period, with one item per step of the task config, not yet run
 * (result "1").
 */
public class RestoreCalcReportHelper {

    public static Long initDiffCalcReport(Long taskConfigId, IDataModel model, String taskType) {
        DynamicObject report = RestoreCheckHelper.newReport(ResManager.loadKDString("差异分摊计算报告", "RestoreCalcReportHelper_0", "macc-sca-form"), taskType,
                model.getValue("org"), model.getValue("costaccount"), model.getValue("period"));
        DynamicObjectCollection items = report.getDynamicObjectCollection("entryentity");
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        for (DynamicObject step : taskConfig.getDynamicObjectCollection("entryentity")) {
            DynamicObject item = items.addNew();
            item.set("item", step.getString("subname"));
            item.set("result", "1");
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
        return report.getLong("id");
    }
}
