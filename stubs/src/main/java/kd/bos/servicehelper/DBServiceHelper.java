package kd.bos.servicehelper;

import kd.bos.orm.DataStore;

/** Stand-in for the platform's id service. */
public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DataStore.newId();
    }
}
