package kd.macc.sca.common.enums;

/**
 * Result of one auto-exec scheme run, stored in sca_schemelog.executeresult. Each value equals
 * its constant name.
 */
public enum SchemeExecuteResultEnum {

    SUCCESS("SUCCESS"),
    FAIL("FAIL");

    private String value;

    private SchemeExecuteResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
