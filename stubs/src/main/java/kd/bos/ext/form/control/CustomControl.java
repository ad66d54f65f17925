package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** Stand-in for the platform's custom control: data handed to the page. */
public class CustomControl extends Control {
    public void setData(String data) {
        view.record("custom control " + key + " data: " + data);
    }
}
