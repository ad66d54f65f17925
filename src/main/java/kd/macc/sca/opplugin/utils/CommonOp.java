package kd.macc.sca.opplugin.utils;

import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers shared by the operation plug-ins.
 */
public class CommonOp {

    /**
     * The readable text of an auxiliary property value, a JSON map from auxiliary property id to
     * value: "name:value" for each of the properties given, joined by ";".
     * @param auxPropIds 物料启用的辅助属性
     * @param auxValue 辅助属性值
     * @return 辅助属性文本
     */
    public static String getAuptyInfo(Set<Long> auxPropIds, String auxValue) {
        StringJoiner info = new StringJoiner(";");
        for (Map.Entry<String, Object> value : JSON.parseObject(auxValue).entrySet()) {
            if (auxPropIds.contains(Long.valueOf(value.getKey()))) {
                DynamicObject auxProp = BusinessDataServiceHelper.loadSingle(value.getKey(), "bd_auxproperty");
                info.add((auxProp == null ? value.getKey() : auxProp.getString("name")) + ":" + value.getValue());
            }
        }
        return info.toString();
    }
}
