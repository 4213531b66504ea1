package kd.macc.aca.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Shared texts of the operation plug-ins: the readable text of an aux property value.
 */
public class AcaCommonOp {

    /**
     * 辅助属性文本: "name：value" for each of the material's aux properties (by number) that the
     * value JSON {"<aux property id>": "<value>"} holds, joined with ";".
     */
    public static String getAuptyInfo(Set<Long> auxptyIdSet, String auxptyValue) {
        if (auxptyValue == null || auxptyValue.trim().isEmpty() || auxptyIdSet == null || auxptyIdSet.isEmpty()) {
            return "";
        }
        JSONObject values = JSON.parseObject(auxptyValue);
        List<String> parts = new ArrayList<>();
        for (DynamicObject auxProperty : QueryServiceHelper.query("bd_auxproperty", "id,number,name",
                new QFilter("id", "in", auxptyIdSet).toArray(), "number")) {
            Object value = values.get(String.valueOf(auxProperty.getLong("id")));
            if (value != null) {
                parts.add(auxProperty.getString("name") + "：" + value);
            }
        }
        return String.join(";", parts);
    }
}
