package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the platform's DataSet factory. */
public class Algo {
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> data = new ArrayList<>();
        rows.forEachRemaining(data::add);
        return new MemDataSet(meta, data);
    }
}
