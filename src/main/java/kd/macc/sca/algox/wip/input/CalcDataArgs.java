/*
 * A plain bean with a getter and setter per field and no logic of its own, so whatever fills it
 * decides every value and nothing here checks or derives them.
 */
package kd.macc.sca.algox.wip.input;

/**
 * Summary of a calculation run, kept as JSON in the report's nextpagepara and read back by the
 * report and finish pages. Keys the bean does not name are ignored on reading.
 */
public class CalcDataArgs {

    /**
     * The four ids are boxed Long, so an id that was never set reads back as null rather than 0,
     * and unboxing it throws.
     */
    private Long orgId;
    private Long costAccountId;
    private Long currencyId;
    private Long periodId;
    /**
     * The two check counts are boxed and stay null until set, so "not counted" can be told apart
     * from zero.
     */
    private Integer checkNoPassCount;
    private Integer checkRemaindCount;
    /**
     * The three run counts are primitive int and default to 0, so an unset count reads the same as
     * a real zero.
     */
    private int failCcCount;
    private int successCcCount;
    private int successCoCount;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Integer getCheckNoPassCount() {
        return checkNoPassCount;
    }

    public void setCheckNoPassCount(Integer checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public Integer getCheckRemaindCount() {
        return checkRemaindCount;
    }

    public void setCheckRemaindCount(Integer checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

    public int getFailCcCount() {
        return failCcCount;
    }

    public void setFailCcCount(int failCcCount) {
        this.failCcCount = failCcCount;
    }

    public int getSuccessCcCount() {
        return successCcCount;
    }

    public void setSuccessCcCount(int successCcCount) {
        this.successCcCount = successCcCount;
    }

    public int getSuccessCoCount() {
        return successCoCount;
    }

    public void setSuccessCoCount(int successCoCount) {
        this.successCoCount = successCoCount;
    }
}
