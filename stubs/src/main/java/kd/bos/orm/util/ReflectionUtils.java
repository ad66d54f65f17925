package kd.bos.orm.util;

import java.lang.reflect.Field;

/** Stand-in for the platform's reflection helper. */
public class ReflectionUtils {

    /** The field of that name declared by the class or a superclass, or null. */
    public static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }
}
