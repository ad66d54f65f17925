package kd.bos.form.events;

/** Stand-in for the platform's event telling a plug-in that a child form it opened has closed. */
public class ClosedCallBackEvent {
    private String actionId;
    private Object returnData;
    private Object source;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this.source = source;
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public Object getSource() {
        return source;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
