/*
 * Carries the source, the selected list rows and a cancel flag that starts false.
 */
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Stand-in for the platform's event before a form operation. */
public class BeforeDoOperationEventArgs {
    private ListSelectedRowCollection listSelectedData;
    private boolean cancel;
    private Object source;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        this.source = source;
        this.listSelectedData = listSelectedData;
    }

    public Object getSource() {
        return source;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
