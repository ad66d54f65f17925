package kd.bos.form.control.events;

/** Stand-in for the platform's event before a toolbar item click. */
public class BeforeItemClickEvent {
    private String itemKey;
    private boolean cancel;
    private Object source;

    public BeforeItemClickEvent(Object source, String itemKey) {
        this.source = source;
        this.itemKey = itemKey;
    }

    public Object getSource() {
        return source;
    }

    public String getItemKey() {
        return itemKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
