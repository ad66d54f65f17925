package kd.bos.form.control;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the platform's toolbar: its items' clicks go to the plug-ins listening. */
public class Toolbar extends Control {
    public void addItemClickListener(AbstractFormPlugin plugin) {
        view.addItemClickListeners(plugin, key);
    }
}
