package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * List utilities of the algorithm module.
 */
public class CadListUtils {

    /**
     * Splits a list into consecutive parts of at most size elements, in order. For example, 7
     * elements with size 3 give parts of 3, 3 and 1.
     */
    public static List<List<Object>> splitLists(List<Object> list, int size) {
        List<List<Object>> result = new ArrayList<>();
        for (int from = 0; from < list.size(); from += size) {
            result.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return result;
    }
}
