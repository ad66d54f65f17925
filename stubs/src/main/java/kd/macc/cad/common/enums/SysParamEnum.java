package kd.macc.cad.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/** Stand-in for the cost app's cost-parameter enum: the ways material use collections are added (cad_sysparam.matcollectway) and the cost reduction dimension (restoredimension). */
public enum SysParamEnum {
    TPLIMPORT("TPLIMPORT", new MultiLangEnumBridge("模板导入", "SysParamEnum_0", "macc-cad-common")),
    INNERSYSIMPORT("INNERSYSIMPORT", new MultiLangEnumBridge("内部系统导入", "SysParamEnum_1", "macc-cad-common")),
    APIINTERFACE("APIINTERFACE", new MultiLangEnumBridge("API接口", "SysParamEnum_2", "macc-cad-common")),
    MANUALENTER("MANUALENTER", new MultiLangEnumBridge("手工录入", "SysParamEnum_3", "macc-cad-common")),
    RESTOREDIMENSION_ORGANDMANUORG("ORGANDMANUORG", new MultiLangEnumBridge("核算组织+生产组织", "SysParamEnum_4", "macc-cad-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    SysParamEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The constant of the value; an unknown value throws. */
    public static SysParamEnum getEnumByValue(String value) {
        for (SysParamEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        throw new KDBizException("unknown cost parameter value: " + value);
    }
}
