package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's button click listener. */
public interface ClickListener {
    void click(EventObject evt);
}
