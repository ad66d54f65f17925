package kd.macc.sca.common.enums;

/**
 * How an auto-exec scheme run was started, stored in sca_schemelog.executetype. Each value
 * equals its constant name.
 */
public enum ExecuteTypeEnum {

    // 手动执行
    MANUAL("MANUAL");

    private String value;

    private ExecuteTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
