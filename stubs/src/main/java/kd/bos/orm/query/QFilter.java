// Stand-in for the platform's query filter: property, operator, value and the filters and-ed to it.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Rows are tested in memory here, against the copies held in DataStore, whereas the platform's
 * filter becomes a condition of the database query.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a stored row passes this filter and every filter and-ed to it. */
    public boolean test(DynamicObject row) {
        for (QFilter nest : nests) {
            if (!nest.test(row)) {
                return false;
            }
        }
        return matchPath(row, property);
    }

    private boolean matchPath(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return match(row.get(path));
        }
        Object head = row.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject entryRow : (DynamicObjectCollection) head) {
                if (matchPath(entryRow, rest)) {
                    return true;
                }
            }
            return false;
        }
        return head instanceof DynamicObject ? matchPath((DynamicObject) head, rest) : match(null);
    }

    private boolean match(Object actual) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
            case "not in":
                boolean found = false;
                for (Object item : values()) {
                    found |= compare(actual, item) == 0;
                }
                return found == "in".equals(cp);
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual != null && Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches();
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long item : (long[]) value) {
                list.add(item);
            }
            return list;
        }
        return Arrays.asList(value);
    }

    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            if (other == null || "".equals(other)) {
                return 0;
            }
            return a == null ? -1 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal da = decimal(a);
            BigDecimal db = decimal(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal decimal(Object o) {
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
