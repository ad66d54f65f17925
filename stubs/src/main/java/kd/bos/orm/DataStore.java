package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's storage: one H2 in-memory database per JVM with a table per
 * entity (t_&lt;entity&gt;, columns f&lt;field&gt;, f&lt;field&gt;id for a reference) and per entry
 * (t_&lt;entity&gt;_&lt;entry&gt;, with fparentid and fseq). The ORM helpers and the given SQL work on
 * the same tables. Queries read the rows and evaluate paths and filters in memory.
 */
public final class DataStore {
    private static final Pattern TABLE = Pattern.compile("(?i)\\bt_(\\w+)");
    /**
     * Ids come from a counter in this JVM, so they are unique only within one run; the in-memory
     * database is new each run as well.
     */
    private static final AtomicLong IDS = new AtomicLong(100_000_000L);
    private static final Set<String> MADE = new LinkedHashSet<>();
    private static Connection conn;

    public static synchronized Connection connection() {
        try {
            if (conn == null) {
                // DB_CLOSE_DELAY=-1 keeps the in-memory database open until the JVM exits, so data
                // lasts across connections and calls but never across runs.
                conn = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Empties every table made so far. */
    public static synchronized void clear() {
        for (String table : MADE) {
            update("DELETE FROM " + table, new Object[0]);
        }
    }

    /** Makes the tables of the entities a given SQL names. */
    public static void ensureTablesFor(String sql) {
        Matcher m = TABLE.matcher(sql);
        while (m.find()) {
            String entity = m.group(1).toLowerCase();
            if (EntityMetadataCache.exists(entity)) {
                ensureTables(EntityMetadataCache.getDataEntityType(entity));
            }
        }
    }

    public static synchronized void ensureTables(DynamicObjectType type) {
        // Each table is made once per JVM; CREATE TABLE IF NOT EXISTS leaves an existing table's
        // columns as they are.
        if (MADE.contains(type.getTableName())) {
            return;
        }
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + type.getTableName() + " (fid BIGINT PRIMARY KEY");
        if (type.getParent() != null) {
            ddl.append(", fparentid BIGINT, fseq INT");
        }
        for (IDataEntityProperty p : type.getProperties().values()) {
            if (p instanceof DynamicProperty && !(p instanceof EntryProp) && !"id".equals(p.getName())) {
                ddl.append(", ").append(((DynamicProperty) p).getColumn()).append(' ').append(sqlType((DynamicProperty) p));
            }
        }
        update(ddl.append(')').toString(), new Object[0]);
        MADE.add(type.getTableName());
        for (EntryProp entry : type.getEntryProps()) {
            ensureTables(entry.getDynamicCollectionItemPropertyType());
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getType()) {
            case "long":
            case "ref": return "BIGINT";
            case "int": return "INT";
            case "decimal": return "DECIMAL(38,10)";
            case "date": return "TIMESTAMP";
            case "bool": return "BOOLEAN";
            default: return "CHARACTER VARYING";
        }
    }

    /** Runs a statement with its parameters; returns the rows changed. */
    public static synchronized int update(String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i] instanceof Date && !(params[i] instanceof Timestamp) ? new Timestamp(((Date) params[i]).getTime()) : params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    // ---- load ----

    public static synchronized List<DynamicObject> loadAll(MainEntityType type) {
        ensureTables(type);
        List<DynamicObject> rows = readRows(type, "SELECT * FROM " + type.getTableName() + " ORDER BY fid");
        fillEntries(type, rows);
        return rows;
    }

    public static synchronized DynamicObject loadById(String entity, Object id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        ensureTables(type);
        List<DynamicObject> rows = readRows(type, "SELECT * FROM " + type.getTableName() + " WHERE fid = ?", DynamicObject.toLong(id));
        fillEntries(type, rows);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void fillEntries(DynamicObjectType type, List<DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject p : parents) {
            byId.put(DynamicObject.toLong(p.getPkValue()), p);
        }
        for (EntryProp entry : type.getEntryProps()) {
            DynamicObjectType item = entry.getDynamicCollectionItemPropertyType();
            List<DynamicObject> all = new ArrayList<>();
            // Reads the whole entry table and matches rows to parents in memory; the order keeps
            // each parent's rows in fseq order.
            for (DynamicObject row : readRows(item, "SELECT * FROM " + item.getTableName() + " ORDER BY fparentid, fseq, fid")) {
                DynamicObject parent = byId.get(DynamicObject.toLong(row.getRaw("parentid")));
                if (parent != null) {
                    DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry.getName());
                    DynamicObject added = rows.addNew();
                    for (IDataEntityProperty p : item.getProperties().values()) {
                        if (!(p instanceof EntryProp)) {
                            added.set(p.getName(), row.getRaw(p.getName()));
                        }
                    }
                    added.set("seq", row.getRaw("seq"));
                    all.add(added);
                }
            }
            fillEntries(item, all);
        }
    }

    private static List<DynamicObject> readRows(DynamicObjectType type, String sql, Object... params) {
        ensureTables(type);
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement st = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                row.set("id", rs.getLong("fid"));
                for (IDataEntityProperty p : type.getProperties().values()) {
                    if (p instanceof DynamicProperty && !(p instanceof EntryProp) && !"id".equals(p.getName())) {
                        Object v = rs.getObject(((DynamicProperty) p).getColumn());
                        row.set(p.getName(), v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v);
                    }
                }
                if (type.getParent() != null) {
                    row.put("parentid", rs.getLong("fparentid"));
                    row.set("seq", rs.getInt("fseq"));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return rows;
    }

    // ---- save and delete ----

    public static synchronized void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        ensureTables(type);
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        }
        // Every stored entry row of this object is deleted first, so rows dropped from a
        // collection vanish; the header is then upserted by fid.
        deleteEntries(type, List.of(obj.getPkValue()));
        write(obj, null, 0);
    }

    private static void write(DynamicObject obj, Object parentId, int seq) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add("fid");
        vals.add(DynamicObject.toLong(obj.getPkValue()));
        if (type.getParent() != null) {
            cols.add("fparentid");
            vals.add(DynamicObject.toLong(parentId));
            cols.add("fseq");
            vals.add(seq);
        }
        for (IDataEntityProperty p : type.getProperties().values()) {
            if (p instanceof DynamicProperty && !(p instanceof EntryProp) && !"id".equals(p.getName())) {
                cols.add(((DynamicProperty) p).getColumn());
                vals.add(toColumn((DynamicProperty) p, obj.getRaw(p.getName())));
            }
        }
        String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
        update("MERGE INTO " + type.getTableName() + " (" + String.join(",", cols) + ") KEY (fid) VALUES (" + marks + ")", vals.toArray());
        for (EntryProp entry : type.getEntryProps()) {
            int i = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                // Entry seq is renumbered 1, 2, 3 in collection order on each save.
                write(row, obj.getPkValue(), ++i);
            }
        }
    }

    private static Object toColumn(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        switch (p.getType()) {
            case "ref":
            case "long": return DynamicObject.toLong(v);
            case "int": return (int) DynamicObject.toLong(v);
            case "decimal": return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "date": return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
            case "bool": return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            default: return v.toString();
        }
    }

    private static void deleteEntries(DynamicObjectType type, Collection<Object> parentIds) {
        for (EntryProp entry : type.getEntryProps()) {
            DynamicObjectType item = entry.getDynamicCollectionItemPropertyType();
            ensureTables(item);
            for (Object parentId : parentIds) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : readRows(item, "SELECT * FROM " + item.getTableName() + " WHERE fparentid = ?", DynamicObject.toLong(parentId))) {
                    ids.add(row.getPkValue());
                }
                deleteEntries(item, ids);
                update("DELETE FROM " + item.getTableName() + " WHERE fparentid = ?", new Object[] {DynamicObject.toLong(parentId)});
            }
        }
    }

    public static synchronized void delete(DynamicObjectType type, Collection<Object> ids) {
        ensureTables(type);
        deleteEntries(type, ids);
        for (Object id : ids) {
            update("DELETE FROM " + type.getTableName() + " WHERE fid = ?", new Object[] {DynamicObject.toLong(id)});
        }
    }

    // ---- query ----

    /** The rows of an entity that match the filters, one per header, ordered as select orders them. */
    public static List<DynamicObject> find(MainEntityType type, QFilter[] filters, String orderBy) {
        // Joining entries named by filters or the order repeats a header; the set keeps one per
        // header, at its first position.
        Set<DynamicObject> found = new LinkedHashSet<>();
        for (Map<String, DynamicObject> ctx : select(type, new ArrayList<>(), filters, orderBy)) {
            found.add(ctx.get(""));
        }
        return new ArrayList<>(found);
    }

    /**
     * The rows of an entity joined with the entries the paths name, as maps from "" (header)
     * and entry name to row, filtered and ordered ("a, b desc").
     */
    public static List<Map<String, DynamicObject>> select(MainEntityType type, List<String> paths, QFilter[] filters, String orderBy) {
        List<String> all = new ArrayList<>(paths);
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                order.add(words);
                all.add(words[0]);
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    all.addAll(f.getPaths());
                }
            }
        }
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        for (Map<String, DynamicObject> ctx : contexts(type, all)) {
            if (QFilter.testAll(filters, path -> resolve(type, ctx, path))) {
                rows.add(ctx);
            }
        }
        // Stable sorts run from the last key to the first: for "a, b desc" rows sort by b
        // descending, then by a, leaving a as the main key.
        for (int i = order.size() - 1; i >= 0; i--) {
            String[] words = order.get(i);
            Comparator<Map<String, DynamicObject>> c = Comparator.comparing(ctx -> (Comparable) comparable(resolve(type, ctx, words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c);
        }
        return rows;
    }

    private static Object comparable(Object v) {
        if (v instanceof Number) {
            // Numbers become BigDecimal so Long 2 and Integer 10 compare by value.
            return new BigDecimal(v.toString());
        }
        return v instanceof Comparable ? v : v == null ? null : v.toString();
    }

    private static List<Map<String, DynamicObject>> contexts(MainEntityType type, List<String> paths) {
        List<DynamicObjectType> entries = new ArrayList<>();
        for (String path : paths) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType owner = type;
            for (String seg : segs) {
                DynamicObjectType entry = owner.findEntryType(seg);
                if (entry == null) {
                    break;
                }
                for (DynamicObjectType t = entry; t.getParent() != null; t = t.getParent()) {
                    if (!entries.contains(t)) {
                        entries.add(t);
                    }
                }
                owner = entry;
            }
        }
        // Sorting by depth joins each parent entry before its sub-entries, so the parent's row is
        // already in the context.
        entries.sort(Comparator.comparingInt(DataStore::depth));
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        for (DynamicObject header : loadAll(type)) {
            Map<String, DynamicObject> ctx = new HashMap<>();
            ctx.put("", header);
            rows.add(ctx);
        }
        for (DynamicObjectType entry : entries) {
            String parentKey = entry.getParent().getParent() == null ? "" : entry.getParent().getName();
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : rows) {
                DynamicObject parent = ctx.get(parentKey);
                List<DynamicObject> children = parent == null ? List.of() : parent.getDynamicObjectCollection(entry.getName());
                // A header with no rows in an entry keeps one context with that entry null, as an
                // outer join: 0 rows give 1 context, 3 rows give 3.
                if (children.isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(ctx);
                    copy.put(entry.getName(), null);
                    next.add(copy);
                }
                for (DynamicObject child : children) {
                    Map<String, DynamicObject> copy = new HashMap<>(ctx);
                    copy.put(entry.getName(), child);
                    next.add(copy);
                }
            }
            rows = next;
        }
        return rows;
    }

    private static int depth(DynamicObjectType type) {
        int d = 0;
        for (DynamicObjectType t = type; t.getParent() != null; t = t.getParent()) {
            d++;
        }
        return d;
    }

    /** The value of a path on a joined row; a reference, or its "id", gives its id (0 when empty); a whole number is that constant. */
    public static Object resolve(MainEntityType type, Map<String, DynamicObject> ctx, String path) {
        if (path.trim().matches("-?\\d+")) {
            return Long.valueOf(path.trim());
        }
        String[] segs = path.trim().split("\\.");
        DynamicObject obj = ctx.get("");
        int i = 0;
        // Leading segments that name joined entries move to that entry's row; an entry with no row
        // here gives null.
        while (i < segs.length && ctx.containsKey(segs[i])) {
            obj = ctx.get(segs[i]);
            i++;
            if (obj == null) {
                return null;
            }
        }
        if (i == segs.length) {
            return obj.getPkValue();
        }
        String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
        Object value = obj.get(rest);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get("id");
        }
        // An unloaded reference falls back to the raw "<name>_id" value, so "customer" and
        // "customer.id" both give its id.
        if (value == null && isRef(obj.getDynamicObjectType(), segs, i)) {
            return DynamicObject.toLong(obj.get(segs[i] + "_id"));
        }
        return value;
    }

    private static boolean isRef(DynamicObjectType type, String[] segs, int from) {
        boolean idOfRef = segs.length - from == 1 || segs.length - from == 2 && "id".equals(segs[from + 1]);
        return idOfRef && type != null && type.getProperty(segs[from]) instanceof BasedataProp;
    }

    /** The rows as the query helpers return them: one object per row, keyed by alias. */
    public static DynamicObjectCollection project(MainEntityType type, List<Map<String, DynamicObject>> rows, List<String[]> fields) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Map<String, DynamicObject> ctx : rows) {
            DynamicObject row = new DynamicObject(null);
            for (String[] field : fields) {
                row.put(field[1], resolve(type, ctx, field[0]));
            }
            result.add(row);
        }
        return result;
    }

    /** Parses a select list "a, b.c as x, d y" into {path, alias} pairs. */
    public static List<String[]> parseFields(String select) {
        List<String[]> fields = new ArrayList<>();
        for (String part : select.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            // The last word is the alias: "b.c as x" gives {b.c, x}, "d" gives {d, d}.
            fields.add(new String[] {words[0], words[words.length - 1]});
        }
        return fields;
    }

    /** Paths of the fields. */
    public static List<String> paths(List<String[]> fields) {
        List<String> paths = new ArrayList<>();
        for (String[] f : fields) {
            paths.add(f[0]);
        }
        return paths;
    }

}
