package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads cost account (cal_bd_costaccount) settings.
 */
public class CostaccountHelper {

    /**
     * Whether the cost account has itemisation (启用分项) switched on; false for an empty or unknown account.
     */
    public static boolean getCostElementByCostAccount(Long costaccountId) {
        if (costaccountId == null || costaccountId == 0L) {
            return false;
        }
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "enablesubitem",
                new QFilter("id", "=", costaccountId).toArray());
        return costAccount != null && costAccount.getBoolean("enablesubitem");
    }
}
