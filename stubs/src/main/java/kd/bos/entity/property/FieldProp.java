// Stand-in for the host platform: a plain field of an entity schema (string, long, int, decimal, date, boolean).
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String typeName;

    public FieldProp(String name, String typeName) {
        this.name = name;
        this.typeName = typeName;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The schema's type name: string, long, int, decimal, date, boolean, an entity name or "entry". */
    public String getTypeName() {
        return typeName;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public Class<?> getPropertyType() {
        switch (typeName) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            case "boolean":
                return Boolean.class;
            default:
                return String.class;
        }
    }
}
