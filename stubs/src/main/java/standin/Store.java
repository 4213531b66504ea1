// Stand-in for the host platform: the in-memory database. It keeps saved copies of records (references as ids).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class Store {

    /**
     * Records live only in this static in-memory map, so they are gone when the JVM exits or
     * reset() runs, unlike the platform's database, which keeps saved records.
     */
    private static Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private static long nextId = 100_000_001L;

    private Store() {
    }

    /** Empties the store. */
    public static synchronized void reset() {
        tables = new HashMap<>();
        nextId = 100_000_001L;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    /** Stores a record: a new header or row gets a fresh id, written back to the given object too. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        tables.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put((Long) obj.getPkValue(), copy(obj, false, null));
    }

    public static synchronized void delete(String entity, Collection<Long> ids) {
        Map<Long, DynamicObject> table = tables.get(entity);
        if (table != null) {
            ids.forEach(table::remove);
        }
    }

    /** A full copy of a stored record with every reference loaded as an object, or null. */
    public static synchronized DynamicObject load(String entity, long id) {
        Map<Long, DynamicObject> table = tables.get(entity);
        DynamicObject stored = table == null ? null : table.get(id);
        return stored == null ? null : copy(stored, true, new HashMap<>());
    }

    /** The stored copies of an entity, references held as ids; read only. */
    public static synchronized List<DynamicObject> rows(String entity) {
        Map<Long, DynamicObject> table = tables.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    /** A snapshot of every table, for rolling a transaction back. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = new HashMap<>();
        ((Map<String, LinkedHashMap<Long, DynamicObject>>) snapshot).forEach((k, v) -> tables.put(k, new LinkedHashMap<>(v)));
    }

    private static void assignIds(DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0L) {
            obj.set("id", newId());
        } else if (id >= nextId) {
            nextId = id + 1;
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    seq++;
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** Copies a record; references become ids, or (hydrate) loaded objects. */
    private static DynamicObject copy(DynamicObject src, boolean hydrate, Map<String, DynamicObject> loaded) {
        DynamicObjectType type = src.getDataEntityType();
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            Object value = src.get(name);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, hydrate, loaded));
                }
            } else if (p instanceof BasedataProp) {
                Long id = Values.toLong(value);
                if (hydrate && id != null) {
                    dst.set(name, reference(((BasedataProp) p).getBaseEntityId(), id, loaded));
                } else {
                    dst.set(name, id);
                }
            } else {
                dst.set(name, value);
            }
        }
        return dst;
    }

    private static Object reference(String entity, long id, Map<String, DynamicObject> loaded) {
        String key = entity + "#" + id;
        DynamicObject obj = loaded.get(key);
        if (obj == null) {
            Map<Long, DynamicObject> table = tables.get(entity);
            DynamicObject stored = table == null ? null : table.get(id);
            if (stored == null) {
                return id;
            }
            obj = new DynamicObject(stored.getDataEntityType());
            loaded.put(key, obj);
            DynamicObject full = copy(stored, true, loaded);
            for (IDataEntityProperty p : full.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp) {
                    obj.getDynamicObjectCollection(p.getName()).addAll(full.getDynamicObjectCollection(p.getName()));
                } else {
                    obj.set(p.getName(), full.get(p.getName()));
                }
            }
        }
        return obj;
    }
}
