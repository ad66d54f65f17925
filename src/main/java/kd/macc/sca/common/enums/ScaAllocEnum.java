package kd.macc.sca.common.enums;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * Allocation types of a manufacturing fee allocation standard (allocmold), in the order the
 * allocations run: non-production first, then auxiliary production, then basic production, the
 * one that keeps an execution condition.
 */
public enum ScaAllocEnum {

    NON_PRODUCT_ALLOC("A", new MultiLangEnumBridge("非生产分配", "ScaAllocEnum_0", "macc-sca-form")),
    ASSIST_PRODUCT_ALLOC("B", new MultiLangEnumBridge("辅助生产分配", "ScaAllocEnum_1", "macc-sca-form")),
    BASIC_PRODUCT_ALLOC("C", new MultiLangEnumBridge("基本生产分配", "ScaAllocEnum_2", "macc-sca-form"));

    private String value;
    private MultiLangEnumBridge bridge;

    ScaAllocEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or unknown values return null.
     */
    public static String getName(String value) {
        for (ScaAllocEnum se : ScaAllocEnum.values()) {
            if (se.getValue().equals(value)) {
                return se.bridge.loadKDString();
            }
        }
        return null;
    }
}
