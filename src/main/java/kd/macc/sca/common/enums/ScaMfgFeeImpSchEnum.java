/*
 * Option codes for a manufacturing fee import scheme, grouped by enumName (valueType, amount,
 * localamt), each with a value code and a localized label. The static getName maps a value code to
 * its label. getEnumByValue maps the code to the constant and throws on codes it does not know.
 */
package kd.macc.sca.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum ScaMfgFeeImpSchEnum {

    VALUETYPE_FIXED("valueType","FIXED", new MultiLangEnumBridge("固定值","ScaMfgFeeImpSchEnum_0", "macc-sca-form")),
    VALUETYPE_MATCH("valueType","MATCH", new MultiLangEnumBridge("按源单匹配","ScaMfgFeeImpSchEnum_1", "macc-sca-form")),
    AMOUNT_DEBITLOCAL("amount","debitlocal", new MultiLangEnumBridge("借方发生额","ScaMfgFeeImpSchEnum_2", "macc-sca-form")),
    AMOUNT_CREDITLOCAL("amount","creditlocal", new MultiLangEnumBridge("贷方发生额","ScaMfgFeeImpSchEnum_3", "macc-sca-form")),
    LOCALAMT_AMOUNT("localamt","e_localamt", new MultiLangEnumBridge("明细•计成本金额","ScaMfgFeeImpSchEnum_4", "macc-sca-form"));
    private String enumName;
    private String value;
    private MultiLangEnumBridge bridge;


    ScaMfgFeeImpSchEnum(String enumName,String value, MultiLangEnumBridge bridge) {
        this.enumName = enumName;
        this.value = value;
        this.bridge = bridge;
    }

    public String getEnumName() {
        return enumName;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null both for null input and for an unknown code, and the first constant whose value
     * matches wins.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (ScaMfgFeeImpSchEnum se : ScaMfgFeeImpSchEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    /**
     * This method is private, so outside code reaches a label only through the static lookup by
     * value.
     */
    private String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Unlike getName, an unmatched or null value throws KDBizException carrying that value.
     */
    public static ScaMfgFeeImpSchEnum getEnumByValue(String value){
        for(ScaMfgFeeImpSchEnum MfgFeeImpSchEnum : ScaMfgFeeImpSchEnum.values()){
            if(MfgFeeImpSchEnum.getValue().equals(value)){
                return MfgFeeImpSchEnum;
            }
        }
        throw new KDBizException("get sca common enum property error: " + value);
    }
}
