package kd.bos.form.events;

import java.util.List;
import kd.bos.list.IListColumn;

/** Stand-in for the platform's event before a list makes its columns. */
public class BeforeCreateListColumnsArgs {
    private List<IListColumn> listColumns;
    private Object source;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        this.source = source;
        this.listColumns = listColumns;
    }

    public Object getSource() {
        return source;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
