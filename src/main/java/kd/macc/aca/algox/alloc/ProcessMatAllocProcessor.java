package kd.macc.aca.algox.alloc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.cad.common.dto.AllocReport;

/**
 * Process allocation of material allocation bills: puts each allocated row on the first process of its cost
 * object's workshop process structure (cad_processstructure).
 */
public class ProcessMatAllocProcessor {

    /**
     * Sets processentry on the rows of the allocated bills and saves them. A cost object without a process
     * structure is reported (status "0"). The mode and app are the caller's and do not change the result.
     */
    public static void doProcessAlloc(Set<Long> billIds, String mode, AllocReport report, String appNum) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("aca_matalloc", "id",
                new QFilter("id", "in", billIds).toArray(), "id");
        // 成本核算对象 - 第一道工序（0 表示没有）
        Map<Long, Long> processMap = new HashMap<>();
        List<DynamicObject> saveBills = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(bill.getString("allocstatus"))) {
                continue;
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                long costObjectId = row.getLong("costobejctentry");
                if (costObjectId == 0L) {
                    continue;
                }
                Long processId = processMap.get(costObjectId);
                if (processId == null) {
                    processId = getFirstProcess(row.getLong("costobejctentry.probill"));
                    processMap.put(costObjectId, processId);
                    if (processId == 0L && report != null) {
                        report.addMessage(String.format(ResManager.loadKDString(
                                "成本核算对象“%s”没有车间工序结构，不能按工序分配。", "ProcessMatAllocProcessor_0",
                                "macc-aca-opplugin", new Object[0]), row.getString("costobejctentry.billno")));
                        report.setStatus("0");
                    }
                }
                if (processId != 0L) {
                    row.set("processentry_id", processId);
                }
            }
            saveBills.add(bill);
        }
        if (!saveBills.isEmpty()) {
            SaveServiceHelper.save(saveBills.toArray(new DynamicObject[0]));
        }
    }

    /** The first process structure row of a work order entry, by sequence and operation number; 0 when none. */
    private static long getFirstProcess(long mftOrderEntryId) {
        if (mftOrderEntryId == 0L) {
            return 0L;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_processstructure", "id",
                new QFilter("mftorderentryid", "=", mftOrderEntryId).toArray(), "processseq, oprno, id");
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }
}
