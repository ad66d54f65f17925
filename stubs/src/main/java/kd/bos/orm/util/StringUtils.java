package kd.bos.orm.util;

/** Stand-in for the platform's string helpers. */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
