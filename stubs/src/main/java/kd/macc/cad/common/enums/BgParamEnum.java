package kd.macc.cad.common.enums;

/** Stand-in for the cost app's background parameters, each with its key in cad_bgparam. */
public enum BgParamEnum {
    DIRECT_MAT_ALLOC("directMatAlloc");

    private final String key;

    BgParamEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
