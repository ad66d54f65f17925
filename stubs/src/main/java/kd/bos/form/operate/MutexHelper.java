package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the platform's data mutex: an entity, object and operation held in this process. */
public class MutexHelper {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static boolean require(String entity, Object objectId, String operation, boolean reentrant, StringBuilder error) {
        if (HELD.add(entity + "/" + objectId + "/" + operation)) {
            return true;
        }
        error.append("mutex held: ").append(entity).append(' ').append(objectId).append(' ').append(operation);
        return false;
    }

    public static void release(String entity, String operation, String objectId) {
        HELD.remove(entity + "/" + objectId + "/" + operation);
    }
}
