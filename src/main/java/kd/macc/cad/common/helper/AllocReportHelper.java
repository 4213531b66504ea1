package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AllocReport;

/**
 * Creates allocation reports and saves them as cad_allocreport rows.
 */
public class AllocReportHelper {

    private AllocReportHelper() {
    }

    /**
     * A new report of the given type and app, with status "1" (no errors yet). The four ids
     * (org, cost account, period, production org; the caller passes 0 for all) are not kept:
     * a report row holds only type, app, status and message.
     */
    public static AllocReport initReport(long orgId, long costAccountId, long periodId, long manuOrgId,
            String type, String appNum) {
        AllocReport report = new AllocReport(type, appNum);
        report.setStatus("1");
        return report;
    }

    /** Saves the report as one cad_allocreport row; its messages are joined line by line. */
    public static void saveReport(AllocReport report) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cad_allocreport");
        row.set("type", report.getType());
        row.set("appnum", report.getAppnum());
        row.set("status", report.getStatus());
        row.set("message", String.join("\n", report.getMessages()));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
