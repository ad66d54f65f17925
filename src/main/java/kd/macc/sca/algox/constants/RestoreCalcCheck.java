package kd.macc.sca.algox.constants;

/**
 * The difference allocation calculation task.
 */
public class RestoreCalcCheck {

    /**
     * Id of its sca_taskconfig row.
     */
    public static final Long CALCTASKID = 10001L;
}
