package kd.macc.aca.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.cad.common.helper.CalcKeycolHelper;

/**
 * Helpers of the WIP adjustment bill (aca_wipadjustbill): the calculation result of a cost object
 * as plain maps, and the split of an adjustment amount over a sub row's sub-items.
 */
public class WipAdjustHelper {

    /**
     * The stored calculation result (aca_calcresult) of the cost object in the bill's cost account
     * and period: "pdendqty", "endadjqty", "detailInfo" (one map per cost line) and "subMap" (the
     * sub rows of each line, keyed "subelement@outsourcetype"). Empty when there is no result.
     */
    public static Map<String, Object> getCostObjectRelInfo(Long costobjectId, DynamicObject bill, String adjustType,
            boolean viewSubItem) {
        Map<String, Object> info = new HashMap<>(4);
        if (costobjectId == null || costobjectId == 0L) {
            return info;
        }
        long orgId = bill.getLong("org.id");
        long costaccountId = bill.getLong("costaccount.id");
        QFilter[] filters = new QFilter[] {new QFilter("costobject", "=", costobjectId),
                new QFilter("costaccount", "=", costaccountId), new QFilter("period", "=", bill.getLong("period.id"))};
        // 一个成本核算对象在账簿期间内只取一条核算结果
        DynamicObject[] results = BusinessDataServiceHelper.load("aca_calcresult", "id", filters, "id", 1);
        if (results.length == 0) {
            return info;
        }
        DynamicObject result = results[0];
        info.put("pdendqty", result.getBigDecimal("pdendqty"));
        info.put("endadjqty", result.getBigDecimal("endadjqty"));

        // 计算key字段: the caller reads one value per key column from each sub map
        Set<String> keyCols = CalcKeycolHelper.getWipAdjustKeyColFieldMap(orgId, costaccountId, false).keySet();
        List<Map<String, Object>> detailList = new ArrayList<>();
        Map<String, List<Map<String, Object>>> subMap = new HashMap<>();
        for (DynamicObject entry : result.getDynamicObjectCollection("entryentity")) {
            Long subelementId = entry.getLong("subelement");
            String outsourcetype = entry.getString("outsourcetype") == null ? "" : entry.getString("outsourcetype").trim();
            Map<String, Object> detail = new HashMap<>(8);
            detail.put("element", entry.getLong("element"));
            detail.put("subelement", subelementId);
            detail.put("outsourcetype", outsourcetype);
            detail.put("pdendamount", entry.getBigDecimal("pdendamount"));
            detail.put("endadjamt", entry.getBigDecimal("endadjamt"));
            detailList.add(detail);

            List<Map<String, Object>> subList = new ArrayList<>();
            for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                Map<String, Object> subInfo = new HashMap<>(16);
                subInfo.put("submaterial", sub.getLong("submaterial"));
                subInfo.put("submatversion", sub.getLong("submatversion"));
                subInfo.put("subauxpty", sub.getLong("subauxpty"));
                subInfo.put("calckeycol", sub.getLong("calckeycol"));
                subInfo.put("subelement", subelementId);
                subInfo.put("baseunit", sub.getLong("baseunit"));
                subInfo.put("pdendqty", sub.getBigDecimal("pdendqty"));
                subInfo.put("endadjqty", sub.getBigDecimal("endadjqty"));
                subInfo.put("pdendamount", sub.getBigDecimal("pdendamount"));
                subInfo.put("endadjamt", sub.getBigDecimal("endadjamt"));
                subInfo.put("subitemjson", sub.getString("subitemjson"));
                for (String keyCol : keyCols) {
                    subInfo.put(keyCol, getKeyColValue(sub, keyCol));
                }
                subList.add(subInfo);
            }
            if (!subList.isEmpty()) {
                subMap.computeIfAbsent(subelementId + "@" + outsourcetype, k -> new ArrayList<>()).addAll(subList);
            }
        }
        info.put("detailInfo", detailList);
        info.put("subMap", subMap);
        return info;
    }

    /**
     * A key column's value on a result sub row. The result names its material dimensions with a
     * "sub" prefix (matversion -> submatversion, auxpty -> subauxpty); references give their id.
     */
    private static Object getKeyColValue(DynamicObject sub, String keyCol) {
        DynamicObjectType type = sub.getDataEntityType();
        IDataEntityProperty prop = type.getProperty("sub" + keyCol);
        if (prop == null) {
            prop = type.getProperty(keyCol);
        }
        if (prop == null) {
            return null;
        }
        return prop instanceof BasedataProp ? sub.getLong(prop.getName()) : sub.get(prop.getName());
    }

    /**
     * 计算分项调整金额: splits the adjustment amount over the sub-items in proportion to their WIP
     * amount (evenly when those sum to 0), rounded HALF_UP to the precision; the rounding
     * difference goes to the item with the largest WIP amount. The items are changed in place.
     */
    public static void calcAdjustSubItemAmt(List<WipAdjustSubItem> subitems, BigDecimal adjustAmt, int precision) {
        if (subitems == null || subitems.isEmpty()) {
            return;
        }
        BigDecimal amount = adjustAmt == null ? BigDecimal.ZERO : adjustAmt;
        BigDecimal totalWipAmt = BigDecimal.ZERO;
        WipAdjustSubItem maxItem = null;
        for (WipAdjustSubItem item : subitems) {
            BigDecimal wipAmt = getOrZero(item.getSwipamt());
            totalWipAmt = totalWipAmt.add(wipAmt);
            if (maxItem == null || wipAmt.compareTo(getOrZero(maxItem.getSwipamt())) > 0) {
                maxItem = item;
            }
        }
        BigDecimal evenRatio = BigDecimal.ONE.divide(new BigDecimal(subitems.size()), 10, RoundingMode.HALF_UP);
        BigDecimal diffAmt = amount;
        for (WipAdjustSubItem item : subitems) {
            // 比例分摊，合计为0时平均分摊
            BigDecimal ratio = totalWipAmt.signum() == 0 ? evenRatio
                    : getOrZero(item.getSwipamt()).divide(totalWipAmt, 10, RoundingMode.HALF_UP);
            BigDecimal itemAmt = amount.multiply(ratio).setScale(precision, RoundingMode.HALF_UP);
            item.setSadjustamt(itemAmt);
            diffAmt = diffAmt.subtract(itemAmt);
        }
        // 将分摊到的差额补到最大的金额上
        if (diffAmt.signum() != 0) {
            maxItem.setSadjustamt(maxItem.getSadjustamt().add(diffAmt));
        }
    }

    /**
     * The value as a BigDecimal; null gives 0.
     */
    public static BigDecimal getOrZero(Object value) {
        return BigDecimalUtil.getOrZero((BigDecimal) value);
    }
}
