// Stand-in for the host platform: entity metadata from the schemas.
package kd.bos.entity;

import standin.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }
}
