/*
 * Reads a cost account's processcostmode with one query and turns it into ProcessCostModeEnum. It
 * falls back to product level for a null or 0 id, a missing account, a null value, or any text
 * other than the two known mode names. The boolean and Boolean variants both build on that single
 * lookup.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.ProcessCostModeEnum;

/**
 * A cost account's process-cost settings, from cal_bd_costaccount.processcostmode ("process",
 * "costcenter", blank = product level).
 */
public class ProcessCostHelper {

    private ProcessCostHelper() {
    }

    /** The cost account's process-cost mode; product level when unset or unknown. */
    public static ProcessCostModeEnum getProcessCostType(Long costAccountId) {
        if (costAccountId == null || costAccountId == 0L) {
            return ProcessCostModeEnum.product;
        }
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "processcostmode",
                new QFilter("id", "=", costAccountId).toArray());
        String mode = account == null ? null : account.getString("processcostmode");
        if (mode != null) {
            // Trimming lets a padded stored value still match, but the match against the enum
            // names stays case-sensitive.
            mode = mode.trim();
            if (ProcessCostModeEnum.process.name().equals(mode)) {
                return ProcessCostModeEnum.process;
            }
            if (ProcessCostModeEnum.costcenter.name().equals(mode)) {
                return ProcessCostModeEnum.costcenter;
            }
        }
        return ProcessCostModeEnum.product;
    }

    /** 成本账簿是否核算工序成本：工序或工序成本中心模式 */
    public static boolean isEnableProcessCost(Long costAccountId) {
        // Only process and costcenter count as enabled, so an unknown stored value reads as
        // disabled.
        return getProcessCostType(costAccountId) != ProcessCostModeEnum.product;
    }

    /** Same as isEnableProcessCost, as a Boolean. */
    public static Boolean processCostCalc(Long costAccountId) {
        return Boolean.valueOf(isEnableProcessCost(costAccountId));
    }
}
