// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The property's display name; in the stand-in it is its key. */
    LocaleString getDisplayName();

    /** The Java type of the value: String, Long, BigDecimal, DynamicObject (references) and so on. */
    Class<?> getPropertyType();
}
