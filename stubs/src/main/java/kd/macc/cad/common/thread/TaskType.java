package kd.macc.cad.common.thread;

/** Stand-in for the cost app's background task kinds. */
public enum TaskType {
    SCA_DIFF_PROCESS
}
