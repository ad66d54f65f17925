package kd.macc.aca.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;

/**
 * Stand-in for the actual cost app's real-time calculation service: for the JSON parameter
 * (orgId, costAccountId, type) it calculates the org's cost objects (cad_costobject), records the
 * run as an audited real-time calculation log (aca_realtimecalclog, billstatus "C") and answers
 * {"successSize": cost objects calculated}. It releases the account's real-time mutex its caller
 * took.
 */
public class RealTimeCalcService {

    public String actRealTimeCalc(String param) {
        JSONObject calcParam = JSON.parseObject(param);
        try {
            int successSize = QueryServiceHelper.query("cad_costobject", "id",
                    new QFilter("org", "=", calcParam.getLong("orgId")).toArray()).size();
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("aca_realtimecalclog");
            log.set("org", calcParam.getLong("orgId"));
            log.set("costaccount", calcParam.getLong("costAccountId"));
            log.set("calctype", calcParam.getString("type"));
            log.set("billstatus", "C");
            log.set("calcdate", TimeServiceHelper.now());
            log.set("creator", RequestContext.get().getCurrUserId());
            SaveServiceHelper.save(new DynamicObject[]{log});
            JSONObject result = new JSONObject();
            result.put("successSize", successSize);
            return result.toJSONString();
        } finally {
            AcaMutexHelper.releaseMutex(AcaMutexEnum.REALTIME_CALCULATE, calcParam.getLong("costAccountId"));
        }
    }
}
