package kd.macc.sca.algox.task;

/**
 * A background task shown by the task running form. The form makes it by reflection from the
 * class named in sca_taskconfig.class, through a constructor taking the task's JSON parameters,
 * and runs it on a worker thread.
 */
public interface TaskRunning extends Runnable {
}
