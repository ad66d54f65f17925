package kd.bos.form.field.events;

/** Stand-in for the platform's listener after a base data choice. */
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
