/* Stand-in for the platform's DynamicObject: an entity name plus a map of properties, whose paths walk references. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /** The live property map (stand-in only). */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object ref = values.get(path.substring(0, dot));
            String rest = path.substring(dot + 1);
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(rest);
            }
            return ref != null && !(ref instanceof DynamicObjectCollection) && "id".equals(rest) ? ref : null;
        }
        if (path.endsWith("_id")) {
            Object ref = values.get(path.substring(0, path.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get("id") : ref;
        }
        return null;
    }

    /**
     * Any name is stored without a check, unlike the platform's DynamicObject, which only accepts
     * properties declared on its entity type.
     */
    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(getDataEntityType(), this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || getDataEntityType().getAllFields().containsKey(name);
    }

    /** A deep copy, as the store hands out (stand-in only). */
    public DynamicObject copy() {
        return copy(this, new IdentityHashMap<>());
    }

    private static Object copyValue(Object value, Map<Object, Object> done) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value, done);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection target = new DynamicObjectCollection(source.getType(), null);
            source.forEach(row -> target.add(copy(row, done)));
            return target;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    private static DynamicObject copy(DynamicObject source, Map<Object, Object> done) {
        DynamicObject target = (DynamicObject) done.get(source);
        if (target == null) {
            target = new DynamicObject(source.entityName);
            done.put(source, target);
            for (Map.Entry<String, Object> entry : source.values.entrySet()) {
                target.values.put(entry.getKey(), copyValue(entry.getValue(), done));
            }
        }
        return target;
    }

    @Override
    public String toString() {
        return entityName + "{id=" + values.get("id") + "}";
    }
}
