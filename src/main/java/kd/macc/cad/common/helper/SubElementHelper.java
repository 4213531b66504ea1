package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost sub-element (cad_subelement) look-ups.
 */
public class SubElementHelper {

    private SubElementHelper() {
    }

    /** Ids of the sub-elements of that type belonging to the org or to no org; never null. */
    public static Set<Long> getSubelementIdsByOrgId(long orgId, String type) {
        QFilter filter = new QFilter("type", "=", type);
        // 本组织或公共（组织为空）
        filter.and("org", "in", new Long[]{orgId, 0L});
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
