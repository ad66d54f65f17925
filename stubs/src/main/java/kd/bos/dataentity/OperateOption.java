package kd.bos.dataentity;

/** Stand-in for the platform's operation options: the options handed to an operation (none are read). */
public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
