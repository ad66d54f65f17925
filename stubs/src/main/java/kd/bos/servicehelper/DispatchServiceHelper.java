package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Stand-in for the platform's remote service call. The services of other apps are registered
 * in the classpath resource services.properties as &lt;cloud&gt;.&lt;app&gt;.&lt;service&gt;=class; the
 * call runs the public method of that name and argument count on a new instance.
 */
public class DispatchServiceHelper {
    private static final Properties SERVICES = new Properties();

    static {
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("services.properties")) {
            if (in != null) {
                SERVICES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String key = cloud + "." + app + "." + service;
        String className = SERVICES.getProperty(key);
        if (className == null) {
            throw new IllegalStateException("no service registered as " + key);
        }
        try {
            Class<?> type = Class.forName(className);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException(key + " has no method " + method + " with " + args.length + " arguments");
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
