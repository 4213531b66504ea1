package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers for cost-center allocation bills (cad_costcenteralloc).
 */
public class CostCenterAllocHelper {

    private CostCenterAllocHelper() {
    }

    /** The id of a reference, or the number itself; 0 when empty or of another type. */
    public static Long getLongValue(DynamicObject obj, String prop) {
        Object value = obj == null ? null : obj.get(prop);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0L;
    }
}
