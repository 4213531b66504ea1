package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds a cost account's current period: the enabled cal_sysctrlentity entry of that cost
 * account.
 */
public class PeriodHelper {

    private PeriodHelper() {
    }

    /** The bd_period of the cost account's enabled entry, or null when there is none. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        if (costAccountId == null || costAccountId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
        // 状态为已启用
        filter.and("entry.isenabled", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "entry.currentperiod currentperiod",
                filter.toArray())) {
            long periodId = row.getLong("currentperiod");
            if (periodId != 0L) {
                return BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
            }
        }
        return null;
    }

    /** The end date of the cost account's current period, or null when there is none. */
    public static Date getCurrentPeriodenddate(Long costAccountId) {
        DynamicObject period = getCurrentPeriod(costAccountId);
        return period == null ? null : period.getDate("enddate");
    }
}
