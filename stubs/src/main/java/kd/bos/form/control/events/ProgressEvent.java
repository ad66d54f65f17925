package kd.bos.form.control.events;

/** Stand-in for the platform's progress bar event: the plug-in sets the progress. */
public class ProgressEvent {
    private int progress;

    public ProgressEvent(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
