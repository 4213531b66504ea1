// Stand-in for the host platform: an entity type, named by its entity number.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
