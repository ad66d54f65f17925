package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

/** Stand-in for the platform's event telling a plug-in how a message box was answered. */
public class MessageBoxClosedEvent {
    private String callBackId;
    private MessageBoxResult result;
    private String customVaule;

    public MessageBoxClosedEvent(String callBackId, MessageBoxResult result, String customVaule) {
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getCustomVaule() {
        return customVaule;
    }
}
