package kd.bos.logging;

/** Stand-in for the platform's log factory: logs go to stderr with the class name. */
public class LogFactory {

    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            private void print(String level, String msg) {
                System.err.println("[" + level + "] " + name + ": " + msg);
            }

            private String format(String format, Object... args) {
                String s = format;
                for (Object a : args) {
                    if (a instanceof Throwable) {
                        continue;
                    }
                    int i = s.indexOf("{}");
                    s = i < 0 ? s : s.substring(0, i) + a + s.substring(i + 2);
                }
                return s;
            }

            // In this stub debug drops every message and isDebugEnabled is always false, whereas
            // the platform's log writes debug output when its level allows.
            public void debug(String msg) {
            }

            public void info(String msg) {
                print("INFO", msg);
            }

            public void info(String format, Object... args) {
                print("INFO", format(format, args));
            }

            public void warn(String msg) {
                print("WARN", msg);
            }

            public void error(String msg) {
                print("ERROR", msg);
            }

            public void error(Throwable e) {
                print("ERROR", String.valueOf(e));
            }

            public void error(String format, Object... args) {
                print("ERROR", format(format, args));
            }

            // Only the throwable's toString is printed, without the stack trace a platform logger
            // writes.
            public void error(String msg, Throwable e) {
                print("ERROR", msg + " " + e);
            }

            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
