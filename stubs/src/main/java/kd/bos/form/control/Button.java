package kd.bos.form.control;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the platform's button. */
public class Button extends Control {
    public void addClickListener(AbstractFormPlugin plugin) {
        view.addClickListeners(plugin, key);
    }
}
