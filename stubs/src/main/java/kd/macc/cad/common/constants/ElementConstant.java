package kd.macc.cad.common.constants;

/** Stand-in for the cost app's element constants: ids of the cost elements (cad_element) the code knows. */
public class ElementConstant {
    /** The outsourced-work element. */
    public static final long OUTWORK_ID = 8L;
}
