package kd.macc.sca.algox.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Empty checks of the algorithm module.
 */
public class CadEmptyUtils {

    /**
     * An id is empty when it is null or 0.
     */
    public static boolean isEmpty(Long value) {
        return value == null || value.longValue() == 0L;
    }

    /**
     * A text is empty when it is null or has no characters.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Any other value is empty when it is null or an empty collection, map or array.
     */
    public static boolean isEmpty(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value == null || value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
