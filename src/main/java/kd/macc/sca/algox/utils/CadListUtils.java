package kd.macc.sca.algox.utils;

import java.util.List;

/**
 * List utilities of the algorithm module, those of the cost app.
 */
public class CadListUtils {

    /**
     * Splits a list into consecutive parts of at most size elements, in order.
     */
    public static List<List<Object>> splitLists(List<Object> list, int size) {
        return kd.macc.cad.common.utils.CadListUtils.splitLists(list, size);
    }
}
