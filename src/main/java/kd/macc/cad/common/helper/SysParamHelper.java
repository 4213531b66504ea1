package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * System parameters of the cost application (cad_sysparam).
 */
public class SysParamHelper {

    private SysParamHelper() {
    }

    /**
     * Whether bills take effect per accounting org: true when a cad_sysparam row of the org has
     * enableeffectbyorg on. The parameter rows are per org and cost account, not per app or bill.
     */
    public static boolean getEnableEffectByOrg(Long orgId, String appNum, String entityNumber) {
        if (orgId == null || orgId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("enableeffectbyorg", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cad_sysparam", filter.toArray());
    }
}
