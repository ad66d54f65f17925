package kd.macc.sca.algox.utils;

/**
 * Empty checks of the algorithm module, those of the cost app.
 */
public class CadEmptyUtils {

    /**
     * Null, 0, empty text or an empty collection, map or array.
     */
    public static boolean isEmpty(Object value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }
}
