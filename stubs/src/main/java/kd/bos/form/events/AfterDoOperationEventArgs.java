/*
 * Pairs an operation key with its result, both fixed at construction.
 */
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

/** Stand-in for the platform's event after a form operation. */
public class AfterDoOperationEventArgs {
    private String operateKey;
    private OperationResult operationResult;

    public AfterDoOperationEventArgs(String operateKey, OperationResult operationResult) {
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
