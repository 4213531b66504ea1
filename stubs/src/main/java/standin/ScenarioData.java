// Stand-in for the host platform: turns scenario JSON into records (references as ids, entries as arrays, dates as
// yyyy-MM-dd) and records back into JSON.
package standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class ScenarioData {

    private ScenarioData() {
    }

    /** Saves every record of {"entity": [records]} into the store. */
    public static void save(JSONObject data) {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> table : data.entrySet()) {
            for (Object record : (JSONArray) table.getValue()) {
                Store.save(fill(new DynamicObject(Metadata.get(table.getKey())), (JSONObject) record, false));
            }
        }
    }

    /** A bill as a form would hand it over: typed, not saved, references loaded as objects. */
    public static DynamicObject bill(String entity, JSONObject json) {
        return fill(new DynamicObject(Metadata.get(entity)), json, true);
    }

    private static DynamicObject fill(DynamicObject obj, JSONObject json, boolean loadRefs) {
        DynamicObjectType type = obj.getDataEntityType();
        for (Map.Entry<String, Object> field : json.entrySet()) {
            IDataEntityProperty p = type.getProperty(field.getKey());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object row : (JSONArray) field.getValue()) {
                    fill(rows.addNew(), (JSONObject) row, loadRefs);
                }
            } else if (p instanceof BasedataProp && loadRefs && Values.toLong(field.getValue()) != null) {
                DynamicObject ref = Store.load(((BasedataProp) p).getBaseEntityId(), Values.toLong(field.getValue()));
                obj.set(p.getName(), ref != null ? ref : field.getValue());
            } else {
                obj.set(field.getKey(), field.getValue());
            }
        }
        return obj;
    }

    /** A record as JSON: references as ids, entries as arrays. */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(p.getName());
            if (p instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = Values.format((Date) value);
            } else if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            json.put(p.getName(), value);
        }
        return json;
    }
}
