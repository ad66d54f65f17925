package kd.bos.threads;

/** Stand-in for the platform's thread pools: the task runs at once, in the caller's thread, so its effects are seen in order. */
public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
