package kd.bos.list;

/** Stand-in for the platform's list column. */
public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);
}
