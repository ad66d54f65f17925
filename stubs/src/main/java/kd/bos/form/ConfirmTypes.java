package kd.bos.form;

/** Stand-in for the platform's confirm box kinds. */
public enum ConfirmTypes {
    Default, Delete
}
