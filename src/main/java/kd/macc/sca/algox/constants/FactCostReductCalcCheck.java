package kd.macc.sca.algox.constants;

/**
 * The actual cost reduction calculation task.
 */
public class FactCostReductCalcCheck {

    /**
     * Id of its sca_taskconfig row.
     */
    public static final Long CALCTASKID = 10002L;
}
