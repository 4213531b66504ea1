// Stand-in for the host platform: the type of a bill or basedata entity, built from its schema.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** A property of the header or of any entry, or null. */
    @Override
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    /** Every field of the header and of its entries, by key (entry collections and id/seq left out). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop != null) {
            return prop;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                IDataEntityProperty found = find(((EntryProp) p).getItemType(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), fields);
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }
}
