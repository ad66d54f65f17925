package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** Stand-in for the platform's selected list rows. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }
}
