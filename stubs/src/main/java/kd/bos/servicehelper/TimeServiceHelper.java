package kd.bos.servicehelper;

import java.util.Date;

/** Stand-in for the platform's clock. */
public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
