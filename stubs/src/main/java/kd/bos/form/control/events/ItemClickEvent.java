package kd.bos.form.control.events;

/** Stand-in for the platform's toolbar item click event. */
public class ItemClickEvent {
    private String itemKey;
    private Object source;

    public ItemClickEvent(Object source, String itemKey) {
        this.source = source;
        this.itemKey = itemKey;
    }

    public Object getSource() {
        return source;
    }

    public String getItemKey() {
        return itemKey;
    }
}
