package kd.bos.form.events;

import java.util.List;
import kd.bos.list.IListColumn;

/** Stand-in for the platform's event before a list makes its columns. */
public class BeforeCreateListColumnsArgs {
    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
