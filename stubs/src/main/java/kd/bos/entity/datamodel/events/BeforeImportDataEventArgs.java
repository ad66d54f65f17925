/*
 * An imported row's source values, with a cancel flag and message to set.
 */
package kd.bos.entity.datamodel.events;

import java.util.Map;

/** Stand-in for the platform's event before an imported row is taken. */
public class BeforeImportDataEventArgs {
    private Map<String, Object> sourceData;
    private String cancelMessage;
    private boolean cancel;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
