package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the platform's DataSet factory. */
public class Algo {

    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> data = new ArrayList<>();
        rows.forEachRemaining(data::add);
        return new MemDataSet(meta, data);
    }
}
