package kd.bos.form.events;

/** Stand-in for the platform's event telling a plug-in that a child form it opened has closed. */
public class ClosedCallBackEvent {
    private String actionId;

    public ClosedCallBackEvent(String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
