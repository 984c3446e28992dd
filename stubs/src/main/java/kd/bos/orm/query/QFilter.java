/* Stand-in for the platform's QFilter: a condition on a field, joined left to right with and/or, that the in-memory store tests rows with. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String field;

    private final String op;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether a row meets this filter (stand-in only). */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = Boolean.TRUE.equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        Object actual = row.get(field);
        switch (op) {
            case "in":
                return values().stream().anyMatch(item -> compare(actual, item) == 0);
            case "not in":
                return values().stream().noneMatch(item -> compare(actual, item) == 0);
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case "like":
                // Only % becomes a wildcard, and the rest of the value is read as a regular
                // expression, so _ and regex symbols do not behave as in SQL LIKE.
                return actual != null && actual.toString().matches(value.toString().replace("%", ".*"));
            default:
                if (normalize(actual) == "" || normalize(value) == "") {
                    return false;
                }
                int compared = compare(actual, value);
                return "<".equals(op) ? compared < 0 : "<=".equals(op) ? compared <= 0
                    : ">".equals(op) ? compared > 0 : compared >= 0;
        }
    }

    private List<Object> values() {
        if (value instanceof long[]) {
            return LongStream.of((long[]) value).boxed().collect(Collectors.toList());
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return Arrays.asList(value);
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    private static int compare(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return field + " " + op + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }
}
