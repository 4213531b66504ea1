package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Group cost accounts with elimination prices (cal_bd_costaccount.iseliminprice): such an
 * account is shared by several accounting orgs, set up in cal_sysctrlentity.
 */
public class GroupCostHelper {

    private GroupCostHelper() {
    }

    /** Whether the cost account uses elimination prices; false for id 0. */
    public static boolean isEliminPrice(long costAccountId) {
        if (costAccountId == 0L) {
            return false;
        }
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "iseliminprice",
                new QFilter("id", "=", costAccountId).toArray());
        return account != null && account.getBoolean("iseliminprice");
    }

    /**
     * A bos_costcenter filter for the cost centers of the group: those whose accounting org is
     * the org itself or another org using the same cost account in cal_sysctrlentity. When given,
     * orgDutyId keeps only centers of that duty and costCenterIds only those centers.
     */
    public static QFilter getCostCenterFilter(long orgId, long costAccountId, Long orgDutyId, Set<Long> costCenterIds) {
        Set<Long> orgIds = new HashSet<>();
        orgIds.add(orgId);
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "org",
                new QFilter("entry.costaccount", "=", costAccountId).toArray())) {
            orgIds.add(row.getLong("org"));
        }
        QFilter filter = new QFilter("accountorg", "in", orgIds);
        if (orgDutyId != null) {
            filter.and("orgduty", "=", orgDutyId);
        }
        if (costCenterIds != null) {
            filter.and("id", "in", costCenterIds);
        }
        return filter;
    }
}
