package kd.bos.instance;

/** Stand-in for the platform's server instance id: this JVM's. */
public class Instance {
    private static final String ID = "instance-" + ProcessHandle.current().pid();

    public static String getInstanceId() {
        return ID;
    }
}
