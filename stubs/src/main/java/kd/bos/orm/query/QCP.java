package kd.bos.orm.query;

/** Stand-in for the platform's filter operators. */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
