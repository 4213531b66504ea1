/*
 * Maps material ids to base unit ids with a single bd_material query. A null or empty id set
 * returns an empty map without querying. Materials whose base unit reads as 0 are left out, so a
 * missing key means the material has no unit.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Material (bd_material) look-ups.
 */
public class MatHelper {

    private MatHelper() {
    }

    /** Material id to base unit id, for the materials that have a base unit. */
    public static Map<Long, Long> getMatBaseUnit(Set<Long> materialIds) {
        Map<Long, Long> units = new HashMap<>();
        if (materialIds == null || materialIds.isEmpty()) {
            return units;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id,baseunit",
                new QFilter("id", "in", materialIds).toArray())) {
            long unitId = row.getLong("baseunit");
            if (unitId != 0L) {
                units.put(row.getLong("id"), unitId);
            }
        }
        return units;
    }
}
