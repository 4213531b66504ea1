package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Property names of an entity, its entries and sub-entries, from the entity's metadata, to be
 * used as field keys of an operation. Names are plain keys ("costcenter", not
 * "allocentry.costcenter"), as field keys are unique within an entity; an entry collection is a
 * property of its parent, so "allocentry" is among the header's names and "productsubentry"
 * among allocentry's. id and seq are left out.
 */
public class EntityPropertyHelper {

    private EntityPropertyHelper() {
    }

    /** The header's property names. */
    public static Set<String> getPropertys(String entityNumber) {
        return names(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    /** The property names of an entry of the header. */
    public static Set<String> getEntryPropertys(String entityNumber, String entryKey) {
        return names(entryType(EntityMetadataCache.getDataEntityType(entityNumber), entryKey));
    }

    /**
     * The property names of an entry that has the given sub-entry (the sub-entry's key is among
     * them); fails when the entry has no such sub-entry.
     */
    public static Set<String> getEntryPropertys(String entityNumber, String entryKey, String subEntryKey) {
        DynamicObjectType entryType = entryType(EntityMetadataCache.getDataEntityType(entityNumber), entryKey);
        entryType(entryType, subEntryKey);
        return names(entryType);
    }

    /** The property names of a sub-entry (son entry) of an entry. */
    public static Set<String> getSonEntryPropertys(String entityNumber, String entryKey, String subEntryKey) {
        DynamicObjectType entryType = entryType(EntityMetadataCache.getDataEntityType(entityNumber), entryKey);
        return names(entryType(entryType, subEntryKey));
    }

    private static DynamicObjectType entryType(DynamicObjectType parent, String entryKey) {
        IDataEntityProperty prop = parent.getProperty(entryKey);
        if (!(prop instanceof EntryProp)) {
            throw new IllegalArgumentException(entryKey + " is not an entry of " + parent.getName());
        }
        return ((EntryProp) prop).getItemType();
    }

    private static Set<String> names(DynamicObjectType type) {
        Set<String> names = new LinkedHashSet<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!"id".equals(prop.getName()) && !"seq".equals(prop.getName())) {
                names.add(prop.getName());
            }
        }
        return names;
    }
}
