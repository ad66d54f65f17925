package kd.macc.cad.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.enums.AcaMutexEnum;

/** Stand-in for the cost app's calculation mutex: one in-process mutex per kind and cost account, held until released. */
public class AcaMutexHelper {
    private static final Set<String> HELD = new HashSet<>();

    /** Takes the mutex and returns null, or returns the error text when it is already held. */
    public static synchronized String requireMutex(AcaMutexEnum type, Long costAccountId) {
        if (HELD.add(type.name() + "_" + costAccountId)) {
            return null;
        }
        return ResManager.loadKDString("成本账簿正在进行%s，请稍后再试。", "AcaMutexHelper_0", "macc-cad-common", type.getName());
    }

    /** Releases the mutex; the calculation services release the one their caller took. */
    public static synchronized void releaseMutex(AcaMutexEnum type, Long costAccountId) {
        HELD.remove(type.name() + "_" + costAccountId);
    }
}
