package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Material settings used by BOM and routing checks.
 */
public class BomRouterHelper {

    private BomRouterHelper() {
    }

    /** True when the material has an aux property that affects cost (auxptyentry.isaffectcost). */
    public static boolean isEnableAuxprop(DynamicObject material) {
        if (material == null) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", material.getPkValue());
        filter.and("auxptyentry.isaffectcost", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("bd_material", filter.toArray());
    }
}
