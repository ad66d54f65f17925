package kd.bos.form.field.events;

/** Stand-in for the platform's listener before a base data choice list opens. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
