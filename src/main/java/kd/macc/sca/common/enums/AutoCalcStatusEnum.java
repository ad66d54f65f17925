package kd.macc.sca.common.enums;

/**
 * Status of an auto settlement log, stored in sca_autocalclog.status.
 */
public enum AutoCalcStatusEnum {

    NOT_EXECUTE("01"),
    SUCCESS("03"),
    FAIL("04"),
    BUSINESS_FAIL("06");

    private String value;

    private AutoCalcStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
