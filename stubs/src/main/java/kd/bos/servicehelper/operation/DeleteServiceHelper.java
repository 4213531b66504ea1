// Stand-in for the host platform: deletes the stored records that match the filters.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject header : Query.headers(entityName, filters, null)) {
            ids.add(header.getLong("id"));
        }
        Store.delete(entityName, ids);
        return ids.size();
    }
}
