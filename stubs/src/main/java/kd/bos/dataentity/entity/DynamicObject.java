// Stand-in for the host platform: a typed record (header, entry row or query row) kept in memory.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import standin.Store;
import standin.Values;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), defaultValue(p));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /** The value at a property's position in schema order (id is 0). */
    public Object get(int index) {
        return values.get(type.getProperties().get(index).getName());
    }

    /** The raw value of a property, a "ref_id" or a dotted path through references. */
    public Object get(String path) {
        if (type.getProperty(path) != null) {
            return values.get(path);
        }
        IDataEntityProperty ref = idProperty(path);
        if (ref != null) {
            return Values.toLong(values.get(ref.getName()));
        }
        int dot = path.indexOf('.');
        while (dot > 0) {
            IDataEntityProperty head = type.getProperty(path.substring(0, dot));
            if (head != null) {
                String rest = path.substring(dot + 1);
                Object value = values.get(head.getName());
                DynamicObject next = asObject(head, value);
                if (next == null) {
                    return value instanceof Number && "id".equals(rest) ? Values.toLong(value) : null;
                }
                return next.get(rest);
            }
            dot = path.indexOf('.', dot + 1);
        }
        throw new IllegalArgumentException("No property " + path + " on " + type.getName());
    }

    /**
     * Sets a property; "ref_id" sets a reference by id (holding the stored record as an object when the store has it,
     * so get("ref") then gives the object, as callers cast it), a bare Long is kept as the reference's id.
     */
    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            p = idProperty(name);
            if (p == null) {
                throw new IllegalArgumentException("No property " + name + " on " + type.getName());
            }
            value = Values.toLong(value);
            DynamicObject ref = asObject(p, value);
            value = ref != null ? ref : value;
        }
        values.put(p.getName(), convert(p, value));
    }

    public String getString(String path) {
        Object v = get(path);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String path) {
        Long v = Values.toLong(get(path));
        return v == null ? 0L : v;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Boolean v = Values.toBoolean(get(path));
        return v != null && v;
    }

    public BigDecimal getBigDecimal(String path) {
        BigDecimal v = Values.toDecimal(get(path));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String path) {
        return Values.toDate(get(path));
    }

    /** The referenced object, loaded from the store when only its id is held; null when empty. */
    public DynamicObject getDynamicObject(String path) {
        int dot = path.lastIndexOf('.');
        if (dot > 0 && type.getProperty(path) == null) {
            DynamicObject owner = getDynamicObject(path.substring(0, dot));
            return owner == null ? null : owner.getDynamicObject(path.substring(dot + 1));
        }
        IDataEntityProperty p = type.getProperty(path);
        if (p == null) {
            throw new IllegalArgumentException("No property " + path + " on " + type.getName());
        }
        return asObject(p, values.get(path));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        throw new IllegalArgumentException(name + " is not an entry of " + type.getName());
    }

    private IDataEntityProperty idProperty(String name) {
        if (name.endsWith("_id")) {
            IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return p;
            }
        }
        return null;
    }

    private static DynamicObject asObject(IDataEntityProperty p, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (p instanceof BasedataProp && value != null) {
            Long id = Values.toLong(value);
            if (id != null && id != 0L) {
                // Unlike the platform's DynamicObject, which holds only what was loaded or set and
                // does not read the database itself, this stub fetches a referenced record from
                // the in-memory store whenever only its id is held.
                return Store.load(((BasedataProp) p).getBaseEntityId(), id);
            }
        }
        return null;
    }

    private static Object defaultValue(IDataEntityProperty p) {
        if (p instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) p).getItemType());
        }
        if (p instanceof BasedataProp || !(p instanceof FieldProp)) {
            return null;
        }
        switch (((FieldProp) p).getTypeName()) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    private static Object convert(IDataEntityProperty p, Object value) {
        if (p instanceof EntryProp) {
            throw new IllegalArgumentException("Entry " + p.getName() + " cannot be set");
        }
        if (p instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            Long id = Values.toLong(value);
            return id == null || id == 0L ? null : id;
        }
        if (!(p instanceof FieldProp)) {
            return value;
        }
        switch (((FieldProp) p).getTypeName()) {
            case "long": {
                Long v = Values.toLong(value);
                return v == null ? 0L : v;
            }
            case "int": {
                Long v = Values.toLong(value);
                return v == null ? 0 : v.intValue();
            }
            case "decimal": {
                BigDecimal v = Values.toDecimal(value);
                return v == null ? BigDecimal.ZERO : v;
            }
            case "boolean":
                return Boolean.TRUE.equals(Values.toBoolean(value));
            case "date":
                return Values.toDate(value);
            default:
                if (value == null || value instanceof String) {
                    return value;
                }
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
    }
}
