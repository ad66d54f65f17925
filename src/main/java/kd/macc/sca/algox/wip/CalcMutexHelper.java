package kd.macc.sca.algox.wip;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;

/**
 * Exclusive locks of the calculations, one per calculation kind and cost account. Keys may be
 * given as text or as numbers; both name the same lock.
 */
public class CalcMutexHelper {

    private static final String ENTITY = "sca_calcmutex";

    /**
     * Takes the lock: "" when taken, else a message with a %s for the org name.
     */
    public static String checkAndRequireXMutex(String type, String key) {
        if (MutexHelper.require(ENTITY, key, type, false, new StringBuilder())) {
            return "";
        }
        return ResManager.loadKDString("核算组织“%s”正在进行计算，请稍后再试。", "CalcMutexHelper_0", "macc-sca-form");
    }

    public static void releaseXMutex(String type, Object key) {
        MutexHelper.release(ENTITY, type, String.valueOf(key));
    }
}
