package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's query filter: property, operator, value, and the filters joined
 * to it with and/or, applied left to right. {@link #test} evaluates it over one row, the
 * property paths being resolved by the caller.
 */
public class QFilter implements Serializable {
    private static final Pattern EXPR = Pattern.compile("\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|not in|in|like)\\s*(\\?|'[^']*'|[\\w.]+)\\s*", Pattern.CASE_INSENSITIVE);
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** A filter written as an expression: "1=0", "status = ?" (one parameter per ?). */
    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPR.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression " + expression);
        }
        String v = m.group(3);
        Object value = "?".equals(v) ? params[0] : v.startsWith("'") ? v.substring(1, v.length() - 1) : v;
        return new QFilter(m.group(1), m.group(2), value);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Every property path this filter and its joined filters read. */
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        if (!isLiteral(property)) {
            paths.add(property);
        }
        for (Object[] nest : nests) {
            paths.addAll(((QFilter) nest[1]).getPaths());
        }
        return paths;
    }

    private static boolean isLiteral(String property) {
        return property.matches("\\d+");
    }

    /** Evaluates the filter on a row whose paths the resolver gives. */
    public boolean test(Function<String, Object> resolver) {
        Object left = isLiteral(property) ? property : resolver.apply(property);
        boolean result = compare(left, cp, value);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** True when all filters hold. */
    public static boolean testAll(QFilter[] filters, Function<String, Object> resolver) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean compare(Object left, String cp, Object right) {
        switch (cp) {
            case "=": return left != null && right != null && same(left, right);
            case "!=":
            case "<>": return left == null ? right != null : right == null || !same(left, right);
            case ">": return left != null && right != null && order(left, right) > 0;
            case ">=": return left != null && right != null && order(left, right) >= 0;
            case "<": return left != null && right != null && order(left, right) < 0;
            case "<=": return left != null && right != null && order(left, right) <= 0;
            case "in": return left != null && values(right).stream().anyMatch(v -> v != null && same(left, v));
            case "not in": return left == null || values(right).stream().noneMatch(v -> v != null && same(left, v));
            case "is null": return left == null || "".equals(left.toString().trim());
            case "is not null": return left != null && !"".equals(left.toString().trim());
            case "like": return left != null && left.toString().matches(likePattern(right.toString()));
            case "ftlike": return left != null && left.toString().contains(right.toString());
            default: throw new IllegalArgumentException("unsupported filter operator " + cp);
        }
    }

    private static String likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        return order(a, b) == 0;
    }

    /**
     * Text is ordered here by Java's String.compareTo, character by character and case-sensitive,
     * while the platform's filter becomes SQL that the database orders by its own collation; when
     * one side is a Number, both go through BigDecimal, so 10 against "9.5" gives 1, and text that
     * does not parse falls back to string order.
     */
    private static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        a = norm(a);
        b = norm(b);
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return s.append(')').toString();
    }
}
