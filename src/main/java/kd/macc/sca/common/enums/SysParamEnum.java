/*
 * Import origin codes (system, template, API, manual, object rule), each with a localized label.
 * getName maps a code to its label, and getEnumByValue maps it to the constant or throws on an
 * unknown code.
 */
package kd.macc.sca.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum SysParamEnum {

    COMPTYPE_SYS("SYS", new MultiLangEnumBridge("内部系统导入","SysParamEnum_6", "macc-sca-form")),
    COMPTYPE_EXCEL("EXCEL", new MultiLangEnumBridge("模板导入","SysParamEnum_7", "macc-sca-form")),
    COMPTYPE_API("API", new MultiLangEnumBridge("API接口","SysParamEnum_2", "macc-sca-form")),
    COMPTYPE_MANUAL("MANUAL", new MultiLangEnumBridge("手工录入","SysParamEnum_3", "macc-sca-form")),
    /**
     * Shares the label and resource key SysParamEnum_6 with COMPTYPE_SYS, so both constants show
     * the same text while their value codes differ.
     */
    COMPTYPE_SYS_OBJECTRULE("OBJECTRULE", new MultiLangEnumBridge("内部系统导入","SysParamEnum_6", "macc-sca-form"));

    private String value;
    private MultiLangEnumBridge bridge;

    SysParamEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or unknown codes yield null, and the given string is matched against each value in
     * declaration order.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (SysParamEnum se : SysParamEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    private String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Throws KDBizException for a null or unknown value, so callers must pass an existing code.
     */
    public static SysParamEnum getEnumByValue(String value){
        for(SysParamEnum sysParamEnum : SysParamEnum.values()){
            if(sysParamEnum.getValue().equals(value)){
                return sysParamEnum;
             }
         }
        throw new KDBizException("get system param enum property error: " + value);
     }
}
