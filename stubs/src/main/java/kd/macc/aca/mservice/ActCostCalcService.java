package kd.macc.aca.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Stand-in for the actual cost app's period-end calculation service: it calculates the period of
 * one cost account given as JSON (org, costaccount, period, startDate, endDate, currencyId) by
 * writing a calculation report (aca_calcreport) for it and answers {"calcStatus": "1"}; without a
 * currency it writes nothing and answers {"calcStatus": "3"} (failed). Either way it releases the
 * account's calculation mutex its caller took.
 */
public class ActCostCalcService {

    public String actPeriodEndCalc(String param) {
        JSONObject calcParam = JSON.parseObject(param);
        JSONObject result = new JSONObject();
        try {
            if (CadEmptyUtils.isEmpty(calcParam.getLong("currencyId"))) {
                result.put("calcStatus", "3");
                return result.toJSONString();
            }
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject("aca_calcreport");
            report.set("org", calcParam.getLong("org"));
            report.set("costaccount", calcParam.getLong("costaccount"));
            report.set("period", calcParam.getLong("period"));
            report.set("calcdate", TimeServiceHelper.now());
            report.getDynamicObjectCollection("entryentity").addNew().set("bigtext_tag",
                    "期末成本计算：" + calcParam.getString("startDate") + " - " + calcParam.getString("endDate"));
            SaveServiceHelper.save(new DynamicObject[]{report});
            result.put("calcStatus", "1");
            return result.toJSONString();
        } finally {
            AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_CALCULATE, calcParam.getLong("costaccount"));
        }
    }
}
