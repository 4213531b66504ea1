package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Calculation key columns (计算key字段): the key fields a cost account sets in
 * cad_sysparam.calckeyfield, and the cad_calckeycol ids that stand for one combination of a
 * material and its key field values. A key value is the material id followed by each key field's
 * value (a reference's id, else its text), in field-name order, joined by "@", e.g. "101@5@0";
 * equal key values get the same id.
 */
public class CalcKeycolHelper {

    private static final String WIPADJUST = "aca_wipadjustbill";

    private static final String APPNUM = "aca";

    private CalcKeycolHelper() {
    }

    /** The cost account's key fields; an empty set when it has none. */
    public static Set<String> getCostaccountKeyCols(Long orgId, Long costaccountId, String appNum) {
        Set<String> keyCols = new HashSet<>();
        if (CadEmptyUtils.isEmpty(costaccountId)) {
            return keyCols;
        }
        DynamicObject param = QueryServiceHelper.queryOne("cad_sysparam", "calckeyfield",
                new QFilter("costaccount", "=", costaccountId).toArray());
        if (param == null || param.getString("calckeyfield") == null) {
            return keyCols;
        }
        // 逗号分隔，去掉空项
        for (String field : param.getString("calckeyfield").split(",")) {
            if (!CadEmptyUtils.isEmpty(field)) {
                keyCols.add(field.trim());
            }
        }
        return keyCols;
    }

    /** The key column id of an aca_proextraprice record: its material and key field values. */
    public static Long getProductExtraPriceGenKeycolId(Long orgId, Long costAccountId, DynamicObject bill,
            String appNum, Set<String> calcKeyFields) {
        String keyValue = keyValue(bill.getLong("material"), calcKeyFields,
                field -> bill.containsProperty(field) ? valueText(bill, field) : null);
        return getKeycolId(orgId, costAccountId, appNum, keyValue);
    }

    /**
     * Each key field of the cost account mapped to the aca_wipadjustbill subentryentity field that
     * holds it (matversion is held by version, the others by the field of the same name; key fields
     * the sub-entry does not have are left out), with that field's property. With withMaterial the
     * material itself is included too, as "material" held by submaterial.
     */
    public static Map<String, Tuple2<String, IDataEntityProperty>> getWipAdjustKeyColFieldMap(Long orgId,
            Long costaccountId, boolean withMaterial) {
        return wipAdjustFieldMap(getCostaccountKeyCols(orgId, costaccountId, APPNUM), withMaterial);
    }

    /**
     * Writes subentryentity.calckeycol of the bills' sub rows that are not "sysImport" (rows
     * without a sub material are left alone), then saves the bills.
     */
    public static void wipAdjustGenKeycol(Long orgId, Long costaccountId, List<Long> billIds, Set<String> keyCols) {
        if (CadEmptyUtils.isEmpty(billIds) || CadEmptyUtils.isEmpty(keyCols)) {
            return;
        }
        Map<String, Tuple2<String, IDataEntityProperty>> fieldMap = wipAdjustFieldMap(keyCols, false);
        DynamicObject[] bills = BusinessDataServiceHelper.load(WIPADJUST, "id,entryentity,subentryentity",
                new QFilter("id", "in", new HashSet<>(billIds)).toArray());
        Map<String, Long> keycolIds = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                    long materialId = sub.getLong("submaterial");
                    if ("sysImport".equals(sub.getString("subdatatype")) || materialId == 0L) {
                        continue;
                    }
                    // A key field the sub row does not hold is read from the entry row, then the header.
                    String keyValue = keyValue(materialId, keyCols, field -> {
                        Tuple2<String, IDataEntityProperty> target = fieldMap.get(field);
                        if (target != null) {
                            return valueText(sub, target.t1);
                        }
                        if (entry.containsProperty(field)) {
                            return valueText(entry, field);
                        }
                        return bill.containsProperty(field) ? valueText(bill, field) : null;
                    });
                    Long keycolId = keycolIds.computeIfAbsent(keyValue,
                            k -> getKeycolId(orgId, costaccountId, APPNUM, k));
                    sub.set("calckeycol_id", keycolId);
                }
            }
        }
        SaveServiceHelper.save(bills);
    }

    private static Map<String, Tuple2<String, IDataEntityProperty>> wipAdjustFieldMap(Set<String> keyCols,
            boolean withMaterial) {
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType(WIPADJUST);
        DynamicObjectType entryType = ((EntryProp) billType.getProperty("entryentity")).getItemType();
        DynamicObjectType subType = ((EntryProp) entryType.getProperty("subentryentity")).getItemType();
        Map<String, Tuple2<String, IDataEntityProperty>> fieldMap = new LinkedHashMap<>();
        if (withMaterial) {
            fieldMap.put("material", new Tuple2<>("submaterial", subType.getProperty("submaterial")));
        }
        if (keyCols == null) {
            return fieldMap;
        }
        for (String field : new TreeSet<>(keyCols)) {
            String target = "matversion".equals(field) ? "version" : field;
            IDataEntityProperty prop = subType.getProperty(target);
            if (prop != null && !(prop instanceof EntryProp)) {
                fieldMap.put(field, new Tuple2<>(target, prop));
            }
        }
        return fieldMap;
    }

    /** The material id, then the value of each key field the resolver finds, in field-name order. */
    private static String keyValue(long materialId, Set<String> keyCols, Function<String, String> valueOf) {
        StringBuilder keyValue = new StringBuilder().append(materialId);
        for (String field : new TreeSet<>(keyCols)) {
            if ("material".equals(field)) {
                continue;
            }
            String value = valueOf.apply(field);
            if (value != null) {
                keyValue.append('@').append(value);
            }
        }
        return keyValue.toString();
    }

    /** A field's value as key text: a reference's id (0 when empty), else its text; null for an entry. */
    private static String valueText(DynamicObject row, String field) {
        IDataEntityProperty prop = row.getDataEntityType().getProperty(field);
        if (prop instanceof EntryProp) {
            return null;
        }
        if (prop instanceof BasedataProp) {
            return String.valueOf(row.getLong(field));
        }
        Object value = row.get(field);
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString().trim();
    }

    /** The id of the cad_calckeycol row with that key value, created when missing. */
    private static Long getKeycolId(Long orgId, Long costAccountId, String appNum, String keyValue) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("appnum", "=", appNum);
        filter.and("keyvalue", "=", keyValue);
        DynamicObject row = QueryServiceHelper.queryOne("cad_calckeycol", "id", filter.toArray());
        if (row != null) {
            return row.getLong("id");
        }
        DynamicObject keycol = BusinessDataServiceHelper.newDynamicObject("cad_calckeycol");
        keycol.set("org_id", orgId);
        keycol.set("costaccount_id", costAccountId);
        keycol.set("appnum", appNum);
        keycol.set("keyvalue", keyValue);
        SaveServiceHelper.save(new DynamicObject[]{keycol});
        return keycol.getLong("id");
    }
}
