package kd.macc.cad.common.dto;

/** Stand-in for the cost app's scheme log sub-detail: the success count of one org, cost center and cost account. */
public class SchemeLogSubDetail {
    private final long orgId;
    private final long costCenterId;
    private final long costAccountId;
    private final int successqty;

    public SchemeLogSubDetail(long orgId, long costCenterId, long costAccountId, int successqty) {
        this.orgId = orgId;
        this.costCenterId = costCenterId;
        this.costAccountId = costAccountId;
        this.successqty = successqty;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCostCenterId() {
        return costCenterId;
    }

    public long getCostAccountId() {
        return costAccountId;
    }

    public int getSuccessqty() {
        return successqty;
    }
}
