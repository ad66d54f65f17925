package kd.macc.sca.formplugin.restore;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;

/**
 * Stand-in for the difference allocation engine (its check task, and the calculation task a
 * sca_taskconfig row may name): it allocates nothing. It walks the steps of the task record
 * (taskRecordId; a record without steps gets those of its task config), marking each step not yet
 * done as running ("2") and done ("4") and moving the progress through RestoreTaskHelper's
 * bookkeeping (which keeps the newest record of the task config and executor), and the report
 * item of the same name as done; a record set to "6" (stop) between steps ends the walk. It then
 * writes the run's summary (the CalcDataArgs keys, with the org's cost centers and cost objects
 * counted as calculated, checkResultId, calcReportId, time and isSuccess; a key without a value is
 * written as null) as nextpagepara of the record and the reports, sets the record to "4" (or
 * leaves "6") at progress 100 and the reports to type "3" (or "6"), and releases the cost
 * account's diffcalc lock.
 */
public class RestoreCheckTask implements TaskRunning {
    private final JSONObject param;

    public RestoreCheckTask(String param) {
        this.param = JSONObject.parseObject(param);
    }

    @Override
    public void run() {
        Date start = new Date();
        Long recordId = param.getLong("taskRecordId");
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "sca_taskrecord");
        Long taskConfigId = record.getLong("taskconfig");
        Long executor = record.getLong("executor");
        DynamicObjectCollection steps = record.getDynamicObjectCollection("entryentity");
        if (steps.isEmpty()) {
            DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
            for (DynamicObject configStep : taskConfig.getDynamicObjectCollection("entryentity")) {
                DynamicObject step = steps.addNew();
                step.set("detailconfig", configStep.getPkValue());
                step.set("subname", configStep.getString("subname"));
                step.set("subnextentity", configStep.getString("subnextentity"));
                step.set("substatus", "1");
            }
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        DynamicObject calcReport = loadReport("calcReportId");
        DynamicObject checkReport = loadReport("checkReportId");
        boolean stopped = false;
        for (DynamicObject step : steps) {
            if ("4".equals(step.getString("substatus"))) {
                continue;
            }
            DynamicObject status = QueryServiceHelper.queryOne("sca_taskrecord", "status", new QFilter("id", "=", recordId).toArray());
            if ("6".equals(status.getString("status"))) {
                stopped = true;
                break;
            }
            RestoreTaskHelper.upateTaskRecordEntry(taskConfigId, step.getLong("detailconfig"), "2", executor);
            RestoreTaskHelper.upateTaskRecordEntry(taskConfigId, step.getLong("detailconfig"), "4", executor);
            for (DynamicObject report : new DynamicObject[]{calcReport, checkReport}) {
                if (report != null) {
                    report.getDynamicObjectCollection("entryentity").stream()
                            .filter(item -> step.getString("subname").equals(item.getString("item")))
                            .forEach(item -> item.set("result", "4"));
                }
            }
            RestoreTaskHelper.upateTaskRecord(taskConfigId, 99 / steps.size(), "2", executor);
        }

        Long orgId = param.getLong("org");
        Long costAccountId = param.getLong("costaccount");
        long time = TimeUtils.getSecond(start, new Date());
        JSONObject result = new JSONObject();
        result.put("orgId", orgId);
        result.put("costAccountId", costAccountId);
        result.put("periodId", param.getLong("period"));
        result.put("currencyId", CurrencyHelper.getCurrencyByCostAccountId(costAccountId));
        result.put("checkNoPassCount", 0);
        result.put("checkRemaindCount", 0);
        result.put("failCcCount", 0);
        result.put("successCcCount", QueryServiceHelper.query("bos_costcenter", "id", new QFilter("accountorg", "=", orgId).toArray()).size());
        result.put("successCoCount", QueryServiceHelper.query("cad_costobject", "id", new QFilter("org", "=", orgId).toArray()).size());
        result.put("checkResultId", param.get("checkReportId"));
        result.put("calcReportId", param.get("calcReportId"));
        result.put("time", time);
        result.put("isSuccess", !stopped);

        String summary = JSON.toJSONString(result, SerializerFeature.WriteMapNullValue);
        RestoreTaskHelper.upTaskRecordNextPagePara(taskConfigId, executor, summary);
        RestoreTaskHelper.upateTaskRecord(taskConfigId, 100, stopped ? "6" : "4", executor);
        for (DynamicObject report : new DynamicObject[]{calcReport, checkReport}) {
            if (report != null) {
                report.set("type", stopped ? "6" : "3");
                report.set("progress", 100);
                report.set("usetime", time);
                report.set("nextpagepara", summary);
                SaveServiceHelper.save(new DynamicObject[]{report});
            }
        }
        CalcMutexHelper.releaseXMutex("diffcalc", costAccountId);
    }

    private DynamicObject loadReport(String key) {
        Object reportId = param.get(key);
        return reportId == null || "".equals(reportId.toString()) ? null : BusinessDataServiceHelper.loadSingle(reportId, "sca_restore_calcreport");
    }
}
