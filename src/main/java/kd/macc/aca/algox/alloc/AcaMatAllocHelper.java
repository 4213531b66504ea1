/*
 * Rebuilds the allocation rows of material allocation bills by splitting each bill's used quantity
 * and amount over the cost objects that have standard values for the bill's cost account, period,
 * cost centre and cost driver. doAlloc loads the bills and runs allocBill on each. It saves, in
 * one call, only the bills for which allocBill returned null, and turns the collected failure
 * reasons into report messages and a report status. allocBill reads the standard values and takes
 * the element and sub-element from the bill's material. It keeps the row totals exact by giving
 * the rounding remainder to the last row.
 */
package kd.macc.aca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.cad.common.dto.AllocReport;

/**
 * Allocates material allocation bills (aca_matalloc) to cost objects by the standard values in aca_stdvalue.
 */
public class AcaMatAllocHelper {

    /**
     * Entity number used to load the bills to allocate.
     */
    private static final String BILL = "aca_matalloc";

    // 数量精度
    private static final int QTY_SCALE = 4;

    // 金额精度（取不到币别时）
    private static final int DEFAULT_AMT_SCALE = 2;

    public static AllocResult doAlloc(Set<Long> billIds) {
        return doAlloc(billIds, null, null);
    }

    /**
     * Allocates the bills; a bill that cannot be allocated gets a reason (and a report message when a report is
     * given) and is left as it was. The mode is the caller's allocation mode and does not change the result.
     */
    public static AllocResult doAlloc(Set<Long> billIds, String mode, AllocReport report) {
        // reasonMap is keyed by the bill id as text. A failed bill stays out of allocated and is
        // never saved, so its stored rows and status are left as they were.
        AllocResult result = new AllocResult();
        List<DynamicObject> allocated = new ArrayList<>();
        if (billIds != null && !billIds.isEmpty()) {
            // A null or empty id set skips loading and saving, and the result comes back with no
            // reasons.
            DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id",
                    new QFilter("id", "in", billIds).toArray(), "id");
            for (DynamicObject bill : bills) {
                String reason = allocBill(bill);
                if (reason == null) {
                    allocated.add(bill);
                } else {
                    result.getReasonMap().put(bill.getString("id"), reason);
                }
            }
            if (!allocated.isEmpty()) {
                // A single save after the loop, so one bill's failure does not stop the others
                // from being allocated.
                SaveServiceHelper.save(allocated.toArray(new DynamicObject[0]));
            }
        }
        if (report != null) {
            for (String reason : result.getReasonMap().values()) {
                report.addMessage(reason);
            }
            // Status "0" when any bill failed in this run. Otherwise it becomes "1", but a status
            // that is already "0" is kept, so an earlier failure recorded on the same report is
            // not overwritten.
            if (!result.getReasonMap().isEmpty()) {
                report.setStatus("0");
            } else if (!"0".equals(report.getStatus())) {
                report.setStatus("1");
            }
        }
        return result;
    }

    /**
     * Rebuilds the bill's allocation rows. Returns null when done, else the reason it could not be allocated.
     */
    private static String allocBill(DynamicObject bill) {
        String billNo = bill.getString("billno");
        QFilter filter = new QFilter("costaccount", "=", bill.getLong("costaccount"))
                .and("period", "=", bill.getLong("period"))
                .and("costcenter", "=", bill.getLong("costcenter"))
                .and("costdriver", "=", bill.getString("costdriver"));
        // Ordered by id, which fixes which cost object comes last and takes the rounding
        // remainder.
        DynamicObjectCollection stdValues = QueryServiceHelper.query("aca_stdvalue", "costobject,value",
                filter.toArray(), "id");
        if (stdValues.isEmpty()) {
            return String.format(ResManager.loadKDString("单据“%s”：成本中心、分配标准在本期没有标准值，不能分配。",
                    "AcaMatAllocHelper_0", "macc-aca-opplugin", new Object[0]), billNo);
        }
        BigDecimal totalValue = BigDecimal.ZERO;
        for (DynamicObject stdValue : stdValues) {
            totalValue = totalValue.add(stdValue.getBigDecimal("value"));
        }
        // A zero total would make the divisions below divide by zero. This also happens when
        // non-zero values cancel out, e.g. 5 and -5.
        if (totalValue.compareTo(BigDecimal.ZERO) == 0) {
            return String.format(ResManager.loadKDString("单据“%s”：分配标准值合计为0，不能分配。",
                    "AcaMatAllocHelper_1", "macc-aca-opplugin", new Object[0]), billNo);
        }

        // 要素、子要素：物料所属的子要素及其要素
        long subElementId = getSubElementOfMaterial(bill);
        long elementId = getElementOfSubElement(subElementId);

        BigDecimal useQty = bill.getBigDecimal("useqty");
        BigDecimal useAmount = bill.getBigDecimal("useamount");
        int amtScale = getAmtScale(bill);
        BigDecimal qtyLeft = useQty;
        BigDecimal amountLeft = useAmount;

        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Old rows are dropped, so allocating again replaces the rows rather than appending to
        // them.
        rows.clear();
        for (int i = 0; i < stdValues.size(); i++) {
            DynamicObject stdValue = stdValues.get(i);
            BigDecimal value = stdValue.getBigDecimal("value");
            BigDecimal qty;
            BigDecimal amount;
            if (i == stdValues.size() - 1) {
                // 尾差计入最后一行
                qty = qtyLeft;
                amount = amountLeft;
            } else {
                // Example: useQty 10 and values 1, 1, 1 (total 3) give 3.3333 and 3.3333, then
                // 3.3334 on the last row. An amount of 100 at scale 2 gives 33.33, 33.33 and
                // 33.34. With one standard value, that row takes the full quantity and amount.
                qty = useQty.multiply(value).divide(totalValue, QTY_SCALE, RoundingMode.HALF_UP);
                amount = useAmount.multiply(value).divide(totalValue, amtScale, RoundingMode.HALF_UP);
                qtyLeft = qtyLeft.subtract(qty);
                amountLeft = amountLeft.subtract(amount);
            }
            DynamicObject row = rows.addNew();
            row.set("costobejctentry_id", stdValue.getLong("costobject"));
            row.set("allocvalue", value);
            row.set("qty", qty);
            row.set("amount", amount);
            // Every row gets the same element and sub-element; both are 0 when the material
            // matches no sub-element.
            row.set("elemententry_id", elementId);
            row.set("subelemententry_id", subElementId);
        }
        // Set only after all rows are built. The bill is saved by doAlloc, not here.
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        return null;
    }

    /**
     * The sub-element whose material list (aca_subelementandmat) holds the bill's material: a combination of the
     * bill's org, with no production org or the bill's, in effect in the bill's period; 0 when none.
     */
    private static long getSubElementOfMaterial(DynamicObject bill) {
        long materialId = bill.getLong("material");
        if (materialId == 0L) {
            return 0L;
        }
        // A manuorg of 0 matches combinations without a production org, and a null expdate means
        // no end. The date checks keep combinations whose validity overlaps the bill's period.
        QFilter filter = new QFilter("entryentity.material", "=", materialId)
                .and("org", "=", bill.getLong("org"))
                .and(new QFilter("manuorg", "=", 0L).or("manuorg", "=", bill.getLong("manuorg")))
                .and("effectdate", "<=", bill.getDate("period.enddate"))
                .and(new QFilter("expdate", "is null", null).or("expdate", ">=", bill.getDate("period.begindate")));
        DynamicObjectCollection rows = QueryServiceHelper.query("aca_subelementandmat", "subelement",
                filter.toArray(), "id");
        // When several combinations match, the one with the lowest id wins.
        return rows.isEmpty() ? 0L : rows.get(0).getLong("subelement");
    }

    /** The element of a sub-element (cad_elementdetail); 0 when none. */
    private static long getElementOfSubElement(long subElementId) {
        if (subElementId == 0L) {
            return 0L;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_elementdetail", "element",
                new QFilter("subelement", "=", subElementId).toArray(), "id");
        return rows.isEmpty() ? 0L : rows.get(0).getLong("element");
    }

    /** Amount scale: the cost account's currency precision, else 2. */
    private static int getAmtScale(DynamicObject bill) {
        DynamicObject currency = bill.getDynamicObject("costaccount.calpolicy.currency");
        // amtprecision of the currency on the cost account's calculation policy.
        return currency == null ? DEFAULT_AMT_SCALE : currency.getInt("amtprecision");
    }
}
