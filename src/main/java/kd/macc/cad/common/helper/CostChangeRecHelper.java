/*
 * Records the deletion of material allocation bills: each given id that still exists in
 * aca_matalloc gets one cad_costchangerec row of change type "delete", and all rows are saved in
 * one call.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes cost change records (cad_costchangerec).
 */
public class CostChangeRecHelper {

    private CostChangeRecHelper() {
    }

    /** One "delete" record per existing aca_matalloc bill of the set, stamped now. */
    public static void writeCostChangeRecForAllocDel(Set<Long> allocBillIds) {
        // Null or empty input returns before any query or save.
        if (allocBillIds == null || allocBillIds.isEmpty()) {
            return;
        }
        // An id with no aca_matalloc row gets no record.
        DynamicObjectCollection bills = QueryServiceHelper.query("aca_matalloc", "id",
                new QFilter("id", "in", allocBillIds).toArray());
        // Read once, so every record of one call has the same change time.
        Date now = TimeServiceHelper.now();
        List<DynamicObject> recs = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("cad_costchangerec");
            rec.set("srcbillid", bill.getLong("id"));
            rec.set("billtype", "aca_matalloc");
            rec.set("changetype", "delete");
            rec.set("changetime", now);
            recs.add(rec);
        }
        SaveServiceHelper.save(recs.toArray(new DynamicObject[0]));
    }
}
