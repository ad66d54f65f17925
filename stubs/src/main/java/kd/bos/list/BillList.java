package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** Stand-in for the platform's list grid: the rows shown and the rows selected. */
public class BillList extends Control {

    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return list().getAllRows();
    }

    public void refresh() {
        list().refresh();
    }

    /**
     * Only records the call; the platform sets the list cell.
     */
    public void setCellFieldValue(String field, int row, String value) {
        view.record("list cell " + field + "@" + row + " = " + value);
    }
}
