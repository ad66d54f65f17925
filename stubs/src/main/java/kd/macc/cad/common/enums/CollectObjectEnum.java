package kd.macc.cad.common.enums;

/** Stand-in for the cost app's collection objects, each with its code in cad_colreport.colobj. */
public enum CollectObjectEnum {
    MAT_USE("MATUSE");

    private final String obj;

    CollectObjectEnum(String obj) {
        this.obj = obj;
    }

    public String getObj() {
        return obj;
    }
}
