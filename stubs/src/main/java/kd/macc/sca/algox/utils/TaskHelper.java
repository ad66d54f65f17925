/*
 * Reports its result with fixed counts: no failed orgs, no check failures or tips, and one
 * successful org. Only sucPrdCnt depends on the data; it is the number of distinct product
 * materials found, kept in first-seen order by the LinkedHashSet. The finish page therefore always
 * receives a successful run summary, whatever the cost objects contain.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;

/**
 * Stand-in for the actual cost reduction engine: it reduces nothing. For the org, cost account and
 * period of the parameters (calOrgId, costAccountId, periodId, currency, and manuOrgId with
 * calcManuOrgIds when run by production org) it writes a check report and a calculation report
 * (sca_reductreport) whose rows are the product materials of the org's cost objects (of the
 * production org when one is given), releases the two locks its caller took, and opens the task's
 * finish page (sca_taskconfig.nextentity) with the run's summary as custparam.
 */
public class TaskHelper {

    public static void startTaskForCostReduct(IFormView view, Long taskConfigId, String param) {
        Date start = new Date();
        JSONObject calcParam = JSONObject.parseObject(param);
        Long orgId = calcParam.getLong("calOrgId");
        Long costAccountId = calcParam.getLong("costAccountId");
        Long manuOrgId = calcParam.getLong("manuOrgId");
        QFilter filter = new QFilter("org", "=", orgId);
        if (manuOrgId != null) {
            filter.and("manuorg", "=", manuOrgId);
        }
        Set<Long> materials = new LinkedHashSet<>();
        for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "material", filter.toArray())) {
            materials.add(costObject.getLong("material"));
        }
        DynamicObject checkReport = newReport(ResManager.loadKDString("实际成本还原计算合法性检查报告", "TaskHelper_0", "macc-sca-form"), calcParam, start);
        DynamicObject calcReport = newReport(ResManager.loadKDString("实际成本还原计算报告", "TaskHelper_1", "macc-sca-form"), calcParam, start);
        materials.forEach(material -> calcReport.getDynamicObjectCollection("entryentity").addNew().set("material", material));
        SaveServiceHelper.save(new DynamicObject[]{checkReport, calcReport});

        AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
        String lockKey = manuOrgId == null ? String.valueOf(costAccountId) : String.valueOf(costAccountId) + manuOrgId;
        MutexHelper.release("sca_factcostreduction", "reductcalc", String.valueOf(lockKey.hashCode()));

        JSONObject result = new JSONObject();
        result.put("time", TimeUtils.getSecond(start, new Date()));
        result.put("failOrgCnt", "0");
        result.put("checkFailCount", "0");
        result.put("checkTipCount", "0");
        result.put("sucOrgCnt", "1");
        result.put("sucPrdCnt", String.valueOf(materials.size()));
        result.put("orgId", orgId);
        result.put("relaCostAccountIds", new JSONArray().fluentAdd(costAccountId));
        result.put("costAccountId", costAccountId);
        result.put("periodId", calcParam.getLong("periodId"));
        result.put("currencyId", calcParam.getLong("currency"));
        result.put("checkResultId", checkReport.getString("id"));
        result.put("calcReportId", calcReport.getString("id"));
        result.put("prdOrg", manuOrgId == null ? 0L : manuOrgId);
        result.put("calcManuOrgIds", calcParam.get("calcManuOrgIds"));

        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        FormShowParameter finish = new FormShowParameter();
        finish.setFormId(taskConfig.getString("nextentity"));
        finish.setAppId(view.getFormShowParameter().getAppId());
        finish.setCustomParam("custparam", result.toJSONString());
        finish.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(finish);
    }

    private static DynamicObject newReport(String taskName, JSONObject calcParam, Date start) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
        report.set("taskname", taskName);
        report.set("org", calcParam.getLong("calOrgId"));
        report.set("costaccount", calcParam.getLong("costAccountId"));
        report.set("period", calcParam.getLong("periodId"));
        report.set("manuorg", calcParam.getLong("manuOrgId"));
        report.set("starttime", start);
        return report;
    }
}
