package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/** Stand-in for the platform's DataSet implementation: rows held in memory. */
public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> data;
    private int next;

    public MemDataSet(RowMeta meta, List<Object[]> data) {
        this.meta = meta;
        this.data = data;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return next < data.size();
    }

    @Override
    public Row next() {
        return new Row(meta, data.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(data.subList(next, data.size())));
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new Join(this, (MemDataSet) other, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new Join(this, (MemDataSet) other, true);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(data);
        all.addAll(((MemDataSet) other).data);
        return new MemDataSet(meta, all);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(data);
        for (int i = fields.length - 1; i >= 0; i--) {
            String[] words = fields[i].trim().split("\\s+");
            int col = meta.getFieldIndex(words[0]);
            Comparator<Object[]> c = Comparator.comparing(r -> key(r[col]), Comparator.nullsFirst(Comparator.naturalOrder()));
            sorted.sort(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c);
        }
        return new MemDataSet(meta, sorted);
    }

    @SuppressWarnings({"rawtypes"})
    private static Comparable key(Object v) {
        return v instanceof Number ? new BigDecimal(v.toString()) : v == null ? null : v instanceof Comparable ? (Comparable) v : v.toString();
    }

    @Override
    public void close() {
        next = data.size();
    }

    /** A join of two in-memory data sets on equal keys. */
    private static final class Join implements JoinDataSet {
        private final MemDataSet left;
        private final MemDataSet right;
        private final boolean outer;
        private final List<String[]> keys = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Join(MemDataSet left, MemDataSet right, boolean outer) {
            this.left = left;
            this.right = right;
            this.outer = outer;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new String[] {leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            String[] lf = leftFields == null ? left.meta.getFieldNames() : leftFields;
            String[] rf = rightFields == null ? new String[0] : rightFields;
            Field[] fields = new Field[lf.length + rf.length];
            int[] lcol = new int[lf.length];
            int[] rcol = new int[rf.length];
            for (int i = 0; i < lf.length; i++) {
                String[] w = alias(lf[i]);
                lcol[i] = left.meta.getFieldIndex(w[0]);
                fields[i] = new Field(w[1], left.meta.getFields()[lcol[i]].getDataType());
            }
            for (int i = 0; i < rf.length; i++) {
                String[] w = alias(rf[i]);
                rcol[i] = right.meta.getFieldIndex(w[0]);
                fields[lf.length + i] = new Field(w[1], right.meta.getFields()[rcol[i]].getDataType());
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.data.subList(left.next, left.data.size())) {
                boolean matched = false;
                for (Object[] r : right.data.subList(right.next, right.data.size())) {
                    if (matches(l, r)) {
                        matched = true;
                        out.add(row(l, r, lcol, rcol));
                    }
                }
                if (!matched && outer) {
                    out.add(row(l, null, lcol, rcol));
                }
            }
            return new MemDataSet(new RowMeta(fields), out);
        }

        private boolean matches(Object[] l, Object[] r) {
            for (String[] k : keys) {
                Object a = l[left.meta.getFieldIndex(k[0])];
                Object b = r[right.meta.getFieldIndex(k[1])];
                if (a == null || b == null || !(Objects.equals(a, b) || key(a).equals(key(b)))) {
                    return false;
                }
            }
            return true;
        }

        private static Object[] row(Object[] l, Object[] r, int[] lcol, int[] rcol) {
            Object[] row = new Object[lcol.length + rcol.length];
            for (int i = 0; i < lcol.length; i++) {
                row[i] = l[lcol[i]];
            }
            for (int i = 0; i < rcol.length; i++) {
                row[lcol.length + i] = r == null ? null : r[rcol[i]];
            }
            return row;
        }

        private static String[] alias(String field) {
            String[] words = field.trim().split("\\s+");
            return new String[] {words[0], words[words.length - 1]};
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : data) {
            s.append('\n').append(Arrays.toString(r));
        }
        return s.toString();
    }
}
