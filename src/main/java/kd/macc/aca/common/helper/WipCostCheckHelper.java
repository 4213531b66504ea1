package kd.macc.aca.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * Opening plus current-period input (期初及本期投入) of each WIP material, read from the calculation
 * results (aca_calcresult sub rows) of the cost account's current period.
 */
public class WipCostCheckHelper {

    private static final String SUB = "entryentity.subentryentity.";

    /**
     * Maps "material@version@auxpty" (0 for an empty part) to beginqty + inqty, or to beginamount +
     * inamount when checkType is "amount". A production org of 0 and null or empty cost centres
     * mean no restriction. Empty when the cost account has no current period.
     */
    public static HashMap<String, BigDecimal> loadWipMatCheckQtyMap(Long orgId, long manuorgId, Long costaccountId,
            Set<Long> costcenterIds, String checkType) {
        HashMap<String, BigDecimal> qtyMap = new HashMap<>(16);
        DynamicObject period = PeriodHelper.getCurrentPeriod(costaccountId);
        if (period == null) {
            return qtyMap;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId == null ? 0L : orgId));
        filters.add(new QFilter("costaccount", "=", costaccountId == null ? 0L : costaccountId));
        filters.add(new QFilter("period", "=", period.getLong("id")));
        filters.add(new QFilter(SUB + "submaterial", "!=", 0L));
        if (manuorgId != 0L) {
            filters.add(new QFilter("manuorg", "=", manuorgId));
        }
        if (costcenterIds != null && !costcenterIds.isEmpty()) {
            filters.add(new QFilter("costcenter", "in", costcenterIds));
        }
        // amount 金额，qty数量
        boolean isAmount = "amount".equals(checkType);
        String select = SUB + "submaterial material," + SUB + "submatversion matversion," + SUB + "subauxpty auxpty,"
                + SUB + (isAmount ? "beginamount" : "beginqty") + " beginvalue,"
                + SUB + (isAmount ? "inamount" : "inqty") + " invalue";
        for (DynamicObject row : QueryServiceHelper.query("aca_calcresult", select, filters.toArray(new QFilter[0]))) {
            String key = row.getLong("material") + "@" + row.getLong("matversion") + "@" + row.getLong("auxpty");
            BigDecimal value = row.getBigDecimal("beginvalue").add(row.getBigDecimal("invalue"));
            qtyMap.merge(key, value, BigDecimal::add);
        }
        return qtyMap;
    }
}
