package kd.macc.cad.common.utils;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

/** Stand-in for the cost app's list column helper. */
public class ListViewUtils {

    /** Leaves the columns of those field keys out of the list. */
    public static void hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> fieldKeys) {
        args.getListColumns().removeIf(column -> fieldKeys.contains(column.getListFieldKey()));
    }
}
