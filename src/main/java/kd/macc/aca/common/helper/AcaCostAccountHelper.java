package kd.macc.aca.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * Cost account look-ups: the current period of a cost account and the enabled cost accounts of an
 * accounting org, both read from the system control rows (cal_sysctrlentity).
 */
public class AcaCostAccountHelper {

    /**
     * Start date of the cost account's current period, or null when it has none.
     */
    public static Date getCurrentPeriodStartDateByCostAccountId(Long costAccountId) {
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        return period == null ? null : period.getDate("begindate");
    }

    /**
     * Id of the cost account's current period, or null when it has none.
     */
    public static Long getCurrentPeriodByCostAccountId(String costAccountId) {
        if (costAccountId == null || costAccountId.trim().isEmpty() || "null".equals(costAccountId.trim())) {
            return null;
        }
        DynamicObject period = PeriodHelper.getCurrentPeriod(Long.valueOf(costAccountId.trim()));
        if (period == null || period.getLong("id") == 0L) {
            return null;
        }
        return period.getLong("id");
    }

    /**
     * 核算组织下已启用的成本账簿: one row per enabled cost account of the org, its id in "id".
     */
    public static DynamicObjectCollection getEndInitCostAccountCollection(long orgId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("entry.isenabled", "=", "1"));
        filter.and(new QFilter("entry.costaccount", "!=", 0L));
        return QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount id", filter.toArray());
    }
}
