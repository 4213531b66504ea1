package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Organisation (bos_org) settings and the accounting orgs the current user may use.
 */
public class OrgHelper {

    private OrgHelper() {
    }

    /** Whether the accounting org has "enable multiple production orgs" on. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return false;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "enablemultifactory",
                new QFilter("id", "=", orgId).toArray());
        return org != null && org.getBoolean("enablemultifactory");
    }

    /** The accounting orgs (fisaccounting) among the orgs the current user may see. */
    public static List<Long> getHasPermAccountOrgIds(String entityNumber, String appNum) {
        List<Long> ids = new ArrayList<>();
        List<Long> permOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        if (permOrgIds == null || permOrgIds.isEmpty()) {
            return ids;
        }
        QFilter filter = new QFilter("id", "in", permOrgIds);
        filter.and("fisaccounting", "=", Boolean.TRUE);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", filter.toArray())) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
