package kd.macc.sca.common.enums;

/**
 * Values shared by the bills of the app. A bill status of "A" is the staged state: saved, not
 * yet submitted or audited.
 */
public enum BillBaseEnum {

    // 单据状态：暂存
    BILL_STATUS_STAGED("A");

    private String value;

    private BillBaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
