package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** Stand-in for the platform's progress bar: while started, each tick asks the listeners for the progress. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        view.record("progress bar " + key + " started");
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent, String text) {
        view.record("progress " + percent + "% " + (text == null ? "" : text));
    }

    /** One tick: returns the progress the listeners set. */
    public int tick() {
        ProgressEvent e = new ProgressEvent(0);
        for (ProgresssListener listener : listeners) {
            listener.onProgress(e);
        }
        return e.getProgress();
    }
}
