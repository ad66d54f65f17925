package kd.macc.sca.algox.restore;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * Steps of the difference allocation calculation as they appear as items of its report.
 */
public enum DiffReportItemEnum {

    DEALCALCRESULT("DEALCALCRESULT", new MultiLangEnumBridge("处理计算结果", "DiffReportItemEnum_0", "macc-sca-form"));

    private String value;
    private MultiLangEnumBridge bridge;

    DiffReportItemEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * The report item text of the step, null for an unknown value.
     */
    public static String getName(String value) {
        for (DiffReportItemEnum item : DiffReportItemEnum.values()) {
            if (item.getValue().equals(value)) {
                return item.bridge.loadKDString();
            }
        }
        return null;
    }
}
