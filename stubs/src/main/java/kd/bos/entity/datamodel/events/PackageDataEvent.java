/*
 * Holds the drawn row, its source and the noLinkKey list as given.
 */
package kd.bos.entity.datamodel.events;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's event for one list cell being drawn. */
public class PackageDataEvent {
    private DynamicObject rowData;
    private List<String> noLinkKey;
    private Object source;

    public PackageDataEvent(Object source, DynamicObject rowData, List<String> noLinkKey) {
        this.source = source;
        this.rowData = rowData;
        this.noLinkKey = noLinkKey;
    }

    public Object getSource() {
        return source;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
