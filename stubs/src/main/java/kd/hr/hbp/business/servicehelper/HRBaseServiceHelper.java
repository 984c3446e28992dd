/*
 * Stand-in for the platform's HRBaseServiceHelper: one in-memory store shared by every entity. Rows
 * live under the root entity whose table they share, and are copied on save and on read; a row read
 * carries each reference to a stored row as that row stands in the store now.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    /**
     * All rows live in this static map for the life of the JVM, where the platform helper reads
     * and writes the database through its ORM.
     */
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100000L);

    private final String entityName;

    static {
        resetStore();
    }

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Empties every table; the form metadata rows are laid again from entity_parents.properties. */
    public static synchronized void resetStore() {
        TABLES.clear();
        HRBaseServiceHelper formMeta = new HRBaseServiceHelper("bos_formmeta");
        EntityMetadataCache.getParents().forEach((child, parent) -> {
            DynamicObject parentMeta = new DynamicObject("bos_formmeta");
            parentMeta.set("number", parent);
            DynamicObject meta = new DynamicObject("bos_formmeta");
            meta.set("number", child);
            meta.set("parentid", parentMeta);
            formMeta.saveOne(meta);
        });
    }

    /** The field names the stored rows of an entity carry (stand-in only). */
    public static synchronized Set<String> storedFieldNames(String entityName) {
        Set<String> names = new LinkedHashSet<>();
        table(entityName).values().forEach(row -> names.addAll(row.getValues().keySet()));
        return names;
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(EntityMetadataCache.getRootEntity(entityName), key -> new LinkedHashMap<>());
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject dynamicObject = new DynamicObject(entityName);
        dynamicObject.set("id", 0L);
        return dynamicObject;
    }

    public synchronized DynamicObject queryOne(String fields, Object pk) {
        DynamicObject row = pk == null ? null : table(entityName).get(Long.valueOf(pk.toString()));
        return row == null ? null : read(row);
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    /**
     * The fields argument is ignored, so every stored field comes back, whereas the platform loads
     * only the listed fields. orderBy takes only comma-separated field names, each optionally
     * followed by desc.
     */
    public synchronized DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        Stream<DynamicObject> rows = table(entityName).values().stream().filter(row -> matches(row, filters));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows = rows.sorted(comparator(orderBy));
        }
        return rows.map(HRBaseServiceHelper::read).toArray(DynamicObject[]::new);
    }

    public synchronized int count(String entity, QFilter[] filters) {
        return (int) table(entity).values().stream().filter(row -> matches(row, filters)).count();
    }

    public synchronized void deleteByFilter(QFilter[] filters) {
        table(entityName).values().removeIf(row -> matches(row, filters));
    }

    public synchronized DynamicObject saveOne(DynamicObject dynamicObject) {
        long id = dynamicObject.getLong("id");
        if (id == 0L) {
            // Ids come from an in-process counter that starts above 100000 rather than from the
            // platform's id generator. A row saved with its own id raises the counter to at least
            // that id, so later new rows get higher ids.
            id = IDS.incrementAndGet();
            dynamicObject.set("id", id);
        } else {
            IDS.accumulateAndGet(id, Math::max);
        }
        table(entityName).put(id, dynamicObject.copy());
        return dynamicObject;
    }

    public DynamicObject[] save(DynamicObject[] dynamicObjects) {
        Arrays.stream(dynamicObjects).forEach(this::saveOne);
        return dynamicObjects;
    }

    public void updateOne(DynamicObject dynamicObject) {
        saveOne(dynamicObject);
    }

    public void updateDatas(DynamicObject[] dynamicObjects) {
        save(dynamicObjects);
    }

    private static DynamicObject read(DynamicObject row) {
        Set<String> path = new HashSet<>();
        path.add(key(row));
        return refresh(row.copy(), path);
    }

    private static String key(DynamicObject row) {
        return EntityMetadataCache.getRootEntity(row.getDataEntityType().getName()) + ":" + row.getPkValue();
    }

    /** Replaces, in place, each reference of the row and its entries by the stored row it points at. */
    private static DynamicObject refresh(DynamicObject row, Set<String> path) {
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                entry.setValue(current((DynamicObject) value, path));
            } else if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(entryRow -> refresh(entryRow, path));
            }
        }
        return row;
    }

    /** The stored row a reference points at, read as it stands now; the reference itself when none is stored. */
    private static DynamicObject current(DynamicObject ref, Set<String> path) {
        Map<Long, DynamicObject> table = TABLES.get(EntityMetadataCache.getRootEntity(ref.getDataEntityType().getName()));
        Object id = ref.getPkValue();
        DynamicObject stored = table == null || !(id instanceof Number) ? null : table.get(((Number) id).longValue());
        String key = key(ref);
        if (stored == null || !path.add(key)) {
            return ref;
        }
        DynamicObject fresh = refresh(stored.copy(), path);
        path.remove(key);
        return fresh;
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        return filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(row));
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        List<Comparator<DynamicObject>> parts = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            parts.add(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? comparator.reversed() : comparator);
        }
        return parts.stream().reduce(Comparator::thenComparing).get();
    }
}
