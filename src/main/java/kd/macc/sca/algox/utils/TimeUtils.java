package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * Elapsed times of the calculation tasks.
 */
public class TimeUtils {

    /**
     * Seconds as hours, minutes and seconds, e.g. 125 gives "2分5秒" and 3725 "1小时2分5秒".
     */
    public static String formatSecondToTime(long seconds) {
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(ResManager.loadKDString("小时", "TimeUtils_0", "macc-sca-form"));
        }
        if (hours > 0 || minutes > 0) {
            text.append(minutes).append(ResManager.loadKDString("分", "TimeUtils_1", "macc-sca-form"));
        }
        return text.append(seconds % 60).append(ResManager.loadKDString("秒", "TimeUtils_2", "macc-sca-form")).toString();
    }

    /**
     * Whole seconds from start to end.
     */
    public static long getSecond(Date start, Date end) {
        return getMilliSecond(start, end) / 1000;
    }

    /**
     * Milliseconds from start to end.
     */
    public static long getMilliSecond(Date start, Date end) {
        return end.getTime() - start.getTime();
    }
}
