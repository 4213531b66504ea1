package kd.macc.aca.business.wipallocstd;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which cost centres of an org cost by work order (工单法), read from the cost-object rules
 * (cad_costobjectrule); only those may compute finished material cost by component list.
 */
public class WipAllocStdService {

    // 计算方法：工单法
    private static final String CALMETHOD_RO = "1";

    /**
     * Cost centres of the org whose cost-object rules all use the work-order method.
     */
    public static Set<Long> getAllowAssemblyCC(long orgId) {
        Set<Long> allowed = new HashSet<>();
        Set<Long> notAllowed = new HashSet<>();
        for (DynamicObject rule : QueryServiceHelper.query("cad_costobjectrule", "costcenter,calmethod",
                new QFilter("org", "=", orgId).toArray())) {
            long costcenterId = rule.getLong("costcenter");
            if (costcenterId == 0L) {
                continue;
            }
            if (CALMETHOD_RO.equals(rule.getString("calmethod"))) {
                allowed.add(costcenterId);
            } else {
                notAllowed.add(costcenterId);
            }
        }
        allowed.removeAll(notAllowed);
        return allowed;
    }

    /**
     * True when the org has cost-object rules and every one uses the work-order method.
     */
    public static boolean isCostObjectRuleAllRoType(long orgId) {
        if (!QueryServiceHelper.exists("cad_costobjectrule", new QFilter("org", "=", orgId).toArray())) {
            return false;
        }
        return !QueryServiceHelper.exists("cad_costobjectrule", new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("calmethod", "!=", CALMETHOD_RO)});
    }
}
