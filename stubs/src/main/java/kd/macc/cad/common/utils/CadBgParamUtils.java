package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.BgParamEnum;

/** Stand-in for the cost app's background parameters: rows of cad_bgparam (key, value), with the caller's default. */
public class CadBgParamUtils {

    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject row = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter("key", "=", key).toArray());
        String value = row == null ? null : row.getString("value");
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static int getCadParamForInt(String key, int defaultValue) {
        return Integer.parseInt(getCadBgParamForString(key, String.valueOf(defaultValue)));
    }

    public static boolean getBgParamBoolean(BgParamEnum param) {
        return Boolean.parseBoolean(getCadBgParamForString(param.getKey(), "false"));
    }
}
