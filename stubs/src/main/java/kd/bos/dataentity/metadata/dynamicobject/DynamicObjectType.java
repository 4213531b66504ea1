// Stand-in for the host platform: the type of a header, an entry row or a query row, with its ordered properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private final List<IDataEntityProperty> ordered = new ArrayList<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void addProperty(IDataEntityProperty property) {
        if (properties.put(property.getName(), property) == null) {
            ordered.add(property);
        }
    }

    /** The property of this type with that name, or null. */
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** The properties in schema order (id first). */
    public List<IDataEntityProperty> getProperties() {
        return ordered;
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }
}
