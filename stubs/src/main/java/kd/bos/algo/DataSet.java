package kd.bos.algo;

import java.util.Iterator;

/** Stand-in for the platform's DataSet: rows with named columns, read once. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    JoinDataSet join(DataSet other);

    JoinDataSet leftJoin(DataSet other);

    DataSet union(DataSet other);

    DataSet orderBy(String[] fields);

    @Override
    void close();
}
