package kd.bos.form.control;

import kd.bos.form.FormView;

/** Stand-in for the platform's form control: a key on a view. */
public class Control {
    protected String key;
    protected FormView view;

    public void bind(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
