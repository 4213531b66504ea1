package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Small helpers over DynamicObject collections.
 */
public class DynamicObjectHelper {

    private DynamicObjectHelper() {
    }

    /** The ids held in the field of each row; never null. */
    public static Set<Long> getIdSet(DynamicObjectCollection rows, String field) {
        Set<Long> ids = new HashSet<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }
}
