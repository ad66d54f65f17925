package kd.macc.sca.algox.utils;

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
}
