// Stand-in for the host platform: organisations; with no permission model every stored org is returned.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUnitServiceHelper {

    public static List<Long> getAllOrg(String viewType) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.rows("bos_org")) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
