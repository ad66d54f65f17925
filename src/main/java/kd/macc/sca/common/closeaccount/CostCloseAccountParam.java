/*
 * A plain mutable carrier with no checks: every field is a boxed Long or a String that reads null
 * until its setter is called, and no getter or setter validates or converts what it is given.
 */
package kd.macc.sca.common.closeaccount;

/**
 * One row to close or reopen: accounting org, production org and cost account, with their names
 * for the messages, and the period closed.
 */
public class CostCloseAccountParam {

    /**
     * The ids are Long objects, so an id that was never set is null rather than 0, and unboxing it
     * to long throws NullPointerException.
     */
    private Long calorg;
    private String calorgName;
    private Long manuorg;
    private String manuorgName;
    private Long costaccount;
    private String costaccountName;
    private Long closeperiod;

    public Long getCalorg() {
        return calorg;
    }

    public void setCalorg(Long calorg) {
        this.calorg = calorg;
    }

    /**
     * Each name is stored apart from its id, so setting an id leaves the matching name as it was;
     * callers set both to keep the messages consistent.
     */
    public String getCalorgName() {
        return calorgName;
    }

    public void setCalorgName(String calorgName) {
        this.calorgName = calorgName;
    }

    public Long getManuorg() {
        return manuorg;
    }

    public void setManuorg(Long manuorg) {
        this.manuorg = manuorg;
    }

    public String getManuorgName() {
        return manuorgName;
    }

    public void setManuorgName(String manuorgName) {
        this.manuorgName = manuorgName;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public String getCostaccountName() {
        return costaccountName;
    }

    public void setCostaccountName(String costaccountName) {
        this.costaccountName = costaccountName;
    }

    public Long getCloseperiod() {
        return closeperiod;
    }

    public void setCloseperiod(Long closeperiod) {
        this.closeperiod = closeperiod;
    }
}
