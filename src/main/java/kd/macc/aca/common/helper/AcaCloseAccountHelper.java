package kd.macc.aca.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Close-account (关账) checks on aca_closeaccount: a row closes the period of a cost account for one production
 * org, or for the whole org when its manuorg is empty.
 */
public class AcaCloseAccountHelper {

    /**
     * The closed production org of one bill: [manuOrgId] (the org itself when manuOrgId is 0) when closed, else
     * an empty list. The entity number names the calling bill type and does not change the result.
     */
    public static List<Long> isCloseAccount(long orgId, long costAccountId, long manuOrgId, long periodId,
                                            String entityNumber) {
        Set<Long> manuOrgIds = manuOrgId == 0L ? Collections.emptySet() : Collections.singleton(manuOrgId);
        return isCloseAccount(orgId, costAccountId, manuOrgIds, periodId);
    }

    /**
     * The closed production orgs among those asked; when none is asked, the org itself if the whole org is
     * closed. Empty when nothing is closed.
     */
    public static List<Long> isCloseAccount(Long orgId, Long costAccountId, Set<Long> manuOrgIds, Long periodId) {
        long org = orgId == null ? 0L : orgId;
        QFilter filter = new QFilter("org", "=", org)
                .and("costaccount", "=", costAccountId == null ? 0L : costAccountId)
                .and("period", "=", periodId == null ? 0L : periodId);
        // 已关账的生产组织（0 表示整个核算组织）
        Set<Long> closed = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("aca_closeaccount", "manuorg", filter.toArray())) {
            closed.add(row.getLong("manuorg"));
        }
        List<Long> result = new ArrayList<>();
        if (manuOrgIds == null || manuOrgIds.isEmpty()) {
            if (closed.contains(0L)) {
                result.add(org);
            }
            return result;
        }
        for (Long manuOrgId : manuOrgIds) {
            if (manuOrgId != null && (closed.contains(0L) || closed.contains(manuOrgId))) {
                result.add(manuOrgId);
            }
        }
        return result;
    }
}
