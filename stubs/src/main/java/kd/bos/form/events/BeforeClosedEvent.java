package kd.bos.form.events;

/** Stand-in for the platform's event before a form closes. */
public class BeforeClosedEvent {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
