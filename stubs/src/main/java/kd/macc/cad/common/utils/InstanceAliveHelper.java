package kd.macc.cad.common.utils;

import kd.bos.instance.Instance;

/** Stand-in for the cost app's server liveness check: only this process's instance is alive. */
public class InstanceAliveHelper {

    public static boolean isAlive(String instanceId) {
        return Instance.getInstanceId().equals(instanceId);
    }
}
