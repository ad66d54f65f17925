package kd.macc.cad.common.enums;

/** Stand-in for the cost app's internal-system import kinds: add the new rows, or cover the ones imported before. */
public enum SysImpEnum {
    SYSIMPORT("SYSIMPORT"),
    SYSIMPORTCOVER("SYSIMPORTCOVER");

    private final String value;

    SysImpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
