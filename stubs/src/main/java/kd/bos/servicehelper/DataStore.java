// Stand-in for the platform's database: rows kept in memory per tenant and entity.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.property.EntryProp;

public class DataStore {
    /**
     * Rows exist only in this process's memory, kept per tenant, then entity, then id, so nothing
     * outlives clear() or the process, unlike a database.
     */
    private static final Map<String, Map<String, Map<Long, DynamicObject>>> TENANTS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 10);

    private static synchronized Map<Long, DynamicObject> table(String entity) {
        return TENANTS.computeIfAbsent(RequestContext.get().getTenantId(), t -> new ConcurrentHashMap<>())
                .computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    /** Empties every tenant's store. */
    public static void clear() {
        TENANTS.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void save(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        for (DynamicProperty property : obj.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(property.getName())) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", newId());
                    }
                }
            }
        }
        table(obj.getDynamicObjectType().getName()).put(obj.getLong("id"), obj.copy());
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(Long.valueOf(pk.toString()));
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        if (pk == null || pk.toString().trim().isEmpty()) {
            return null;
        }
        DynamicObject row = table(entity).get(Long.valueOf(pk.toString().trim()));
        return row == null ? null : row.copy();
    }

    /** Copies of the rows that pass all filters, ordered by "field [asc|desc], ...", at most top rows (top < 0: all). */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass &= filter == null || filter.test(row);
            }
            if (pass) {
                rows.add(row.copy());
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> next = Comparator.comparing(row -> sortKey(row.get(words[0])),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Comparable sortKey(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return (Comparable) value;
    }
}
