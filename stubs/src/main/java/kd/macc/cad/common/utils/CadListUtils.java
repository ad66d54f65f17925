package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the cost app's list utilities: splitting a list into consecutive chunks. */
public class CadListUtils {

    public static List<List<Object>> splitLists(List<Object> list, int size) {
        List<List<Object>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return parts;
    }
}
