package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the platform's app parameters: rows of bos_appparam (app, org, key, value; "true"/"false" are switches), by org id text. */
public class SystemParamServiceHelper {

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> values = new HashMap<>();
            QFilter f = new QFilter("app", "=", param.getAppId()).and("org", "=", orgId);
            for (DynamicObject row : QueryServiceHelper.query("bos_appparam", "key, value", f.toArray())) {
                String value = row.getString("value");
                values.put(row.getString("key"), "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value);
            }
            result.put(String.valueOf(orgId), values);
        }
        return result;
    }
}
