package kd.macc.aca.business.wipcostcheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * Computed actual counts of the WIP cost check: the period-end quantity (pdendqty) of each cost
 * object in the calculation results (aca_calcresult) of the current period.
 */
public class WipCostCheckService {

    /**
     * The current period's results of the org and cost account, narrowed to the production org (when
     * not 0) and the cost centres (when given), with manuorg, costcenter, costobject and pdendqty.
     * The period is sysCtrlPeriod's currentperiod, else the cost account's current period.
     */
    public DataSet loadDataByCondition(Long orgId, Long manuorgId, Long costAccountId, Set<Long> costcenterIds,
            DynamicObject sysCtrlPeriod) {
        long periodId = sysCtrlPeriod == null ? 0L : sysCtrlPeriod.getLong("currentperiod");
        if (periodId == 0L) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
            periodId = period == null ? 0L : period.getLong("id");
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId == null ? 0L : orgId));
        filters.add(new QFilter("costaccount", "=", costAccountId == null ? 0L : costAccountId));
        // 无当前期间时不取任何核算结果
        filters.add(new QFilter("period", "=", periodId));
        filters.add(new QFilter("period", "!=", 0L));
        if (manuorgId != null && manuorgId != 0L) {
            filters.add(new QFilter("manuorg", "=", manuorgId));
        }
        if (costcenterIds != null && !costcenterIds.isEmpty()) {
            filters.add(new QFilter("costcenter", "in", costcenterIds));
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), "aca_calcresult",
                "manuorg,costcenter,costobject,pdendqty", filters.toArray(new QFilter[0]), null);
    }

    /**
     * Maps "manuorg@costcenter@costobject" (0 for an empty part) to the summed pdendqty.
     */
    public Map<String, BigDecimal> loadDataDataSetConvertMap(DataSet ds) {
        Map<String, BigDecimal> checkNumMap = new HashMap<>(16);
        if (ds == null) {
            return checkNumMap;
        }
        for (Row row : ds) {
            String key = idOf(row, "manuorg") + "@" + idOf(row, "costcenter") + "@" + idOf(row, "costobject");
            BigDecimal qty = row.getBigDecimal("pdendqty");
            checkNumMap.merge(key, qty == null ? BigDecimal.ZERO : qty, BigDecimal::add);
        }
        return checkNumMap;
    }

    private static long idOf(Row row, String field) {
        Long id = row.getLong(field);
        return id == null ? 0L : id;
    }
}
