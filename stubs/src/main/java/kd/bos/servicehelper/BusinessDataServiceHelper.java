// Stand-in for the host platform: loads full records (references as objects); the select list is not needed here.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Metadata;
import standin.Query;
import standin.Store;
import standin.Values;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return load(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (DynamicObject header : Query.headers(entityName, filters, orderBy)) {
            if (top > 0 && loaded.size() >= top) {
                break;
            }
            loaded.add(Store.load(entityName, header.getLong("id")));
        }
        return loaded.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        Long id = Values.toLong(pk);
        return id == null ? null : Store.load(entityName, id);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] loaded = load(entityName, selectFields, filters, null, 1);
        return loaded.length == 0 ? null : loaded[0];
    }

    /**
     * This stub has no cache, so every call reloads from the store and sees the latest data; the
     * platform's version may return a cached copy.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.get(entityName));
    }
}
