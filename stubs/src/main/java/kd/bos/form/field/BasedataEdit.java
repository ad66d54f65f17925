package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** Stand-in for the platform's base data field: its F7 listeners. */
public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeListeners;
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterListeners;
    }

    /**
     * Only records a line of text through the view in this stub, while the platform's field
     * changes the caption shown on the page.
     */
    public void setCaption(LocaleString caption) {
        view.record("field " + key + " caption " + caption);
    }

    public void setMustInput(boolean mustInput) {
        view.record("field " + key + " must input " + mustInput);
    }
}
