package kd.bos.form.field.events;

/** Stand-in for the platform's event after a base data field was chosen. */
public class AfterF7SelectEvent {
}
