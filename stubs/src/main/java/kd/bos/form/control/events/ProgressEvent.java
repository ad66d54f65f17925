package kd.bos.form.control.events;

/** Stand-in for the platform's progress bar event: the plug-in sets the progress. */
public class ProgressEvent {
    private int progress;
    private Object source;

    public ProgressEvent(Object source, int progress) {
        this.source = source;
        this.progress = progress;
    }

    public Object getSource() {
        return source;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
