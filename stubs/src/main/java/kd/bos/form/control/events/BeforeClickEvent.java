package kd.bos.form.control.events;

/** Stand-in for the platform's event before a button click. */
public class BeforeClickEvent {
    private boolean cancel;
    private Object source;

    public BeforeClickEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
