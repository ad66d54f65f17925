package kd.bos.id;

import kd.bos.orm.DataStore;

/** Stand-in for the platform's id generator. */
public class ID {
    public static String genStringId() {
        return String.valueOf(DataStore.newId());
    }
}
