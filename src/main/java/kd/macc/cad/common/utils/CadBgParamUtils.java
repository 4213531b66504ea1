package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Background parameters of the cost application, kept as key/value rows of cad_bgparam.
 */
public class CadBgParamUtils {

    private CadBgParamUtils() {
    }

    /** The parameter's value, or the default when the key is not set. */
    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value",
                new QFilter("key", "=", key).toArray());
        if (param == null || param.getString("value") == null) {
            return defaultValue;
        }
        return param.getString("value");
    }
}
