package kd.macc.cad.common.thread;

import kd.bos.threads.ThreadPools;

/** Stand-in for the cost app's background task runner: the platform pool of the task's kind. */
public class ThreadHelper {

    public static void execute(Runnable task, TaskType type) {
        ThreadPools.executeOnce(type.name(), task);
    }
}
