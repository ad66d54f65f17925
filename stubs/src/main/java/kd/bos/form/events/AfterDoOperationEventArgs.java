package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

/** Stand-in for the platform's event after a form operation. */
public class AfterDoOperationEventArgs {
    private String operateKey;
    private OperationResult operationResult;
    private Object source;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        this.source = source;
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public Object getSource() {
        return source;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
