package kd.bos.form.control;

/** Stand-in for the platform's label. */
public class Label extends Control {
    public void setText(String text) {
        view.record("label " + key + ": " + text);
    }
}
