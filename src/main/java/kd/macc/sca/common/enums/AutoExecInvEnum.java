/*
 * Localized result messages for an automatic execution scheme, each keyed by a fixed code string.
 * getValue returns the code and getName resolves the text for the current language. Several texts
 * hold a %s placeholder that callers must fill with a count.
 */
package kd.macc.sca.common.enums;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum AutoExecInvEnum {

    FAIL("FAIL", new MultiLangEnumBridge("自动执行方案未设置适用组织，方案执行失败。",
            "AutoExecInvEnum_0", "macc-sca-form")),
    SUCCESS("SUCCESS", new MultiLangEnumBridge("执行成功。",
            "AutoExecInvEnum_1", "macc-sca-form")),
    SUCCESSIMPORTER("SUCCESSIMPORTER", new MultiLangEnumBridge("成功导入%s条数据。",
            "AutoExecInvEnum_2", "macc-sca-form")),
    SUCCESSALLOC("SUCCESSALLOC", new MultiLangEnumBridge("成功分配%s条数据。",
            "AutoExecInvEnum_3", "macc-sca-form")),
    NO_PERM("NO_PERM", new MultiLangEnumBridge("没有操作权限。",
            "AutoExecInvEnum_4", "macc-sca-form")),
    SUCCESSCALCCOUNT("SUCCESSCALCCOUNT", new MultiLangEnumBridge("计算成功%s条数据。",
            "AutoExecInvEnum_5", "macc-sca-form"));

    private String value;
    private MultiLangEnumBridge bridge;

    private AutoExecInvEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        // The enum keeps only the bridge and resolves the text on every call.
        return this.bridge.loadKDString();
    }
}
