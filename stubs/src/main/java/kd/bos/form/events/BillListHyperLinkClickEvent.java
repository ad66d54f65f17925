package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** Stand-in for the platform's hyperlink click on a list cell: the row clicked. */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
