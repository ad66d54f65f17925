package kd.bos.form.operate;

/** Stand-in for the platform's form operation: the source of operation events. */
public class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
