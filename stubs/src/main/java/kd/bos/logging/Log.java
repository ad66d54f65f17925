package kd.bos.logging;

/** Stand-in for the platform's log. */
public interface Log {
    void debug(String msg);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void error(String msg);

    void error(Throwable e);

    void error(String format, Object... args);

    void error(String msg, Throwable e);

    boolean isDebugEnabled();
}
