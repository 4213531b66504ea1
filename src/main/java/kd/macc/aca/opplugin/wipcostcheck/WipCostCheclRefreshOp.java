/*
 * Clears saved physical-count records in aca_wipcostchecksave for the current period, using
 * filters built from operation options rather than from the submitted entities. The options supply
 * the org, cost account and optional manufacturing org and cost center set. The current period
 * comes from the cal_sysctrlentity record found for the org and cost account. This discards the
 * manual counts written by the matching save plugin.
 */
package kd.macc.aca.opplugin.wipcostcheck;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在产品成本核算
 *
 */
public class WipCostCheclRefreshOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Missing options default to "0". A non-numeric value makes parseLong throw, which aborts
        // the operation.
        long orgId = Long.parseLong(getOption().getVariableValue("org", "0"));
        long manuorgfId = Long.parseLong(getOption().getVariableValue("manuorgf", "0"));
        long costaccountId = Long.parseLong(getOption().getVariableValue("costaccount", "0"));
        String costCenter = getOption().getVariableValue("costcenterf", "");
        Set<Long> costcenterfIds = null;
        if (!CadEmptyUtils.isEmpty(costCenter)) {
            // The cost center option is read as a JSON list of Long and deduplicated into a set.
            List<Long> list = SerializationUtils.fromJsonStringToList(costCenter, Long.class);
            costcenterfIds = list.stream().collect(Collectors.toSet());
        }
        DynamicObject sysCtrlPeriod = getSysCtrlPeriod(orgId, costaccountId);
        QFilter orgQf = new QFilter("org", QCP.equals, orgId);
        QFilter periodQf = null;
        // Without a control record, periodQf stays null and no period condition is built.
        if (sysCtrlPeriod != null) {
            periodQf = new QFilter("period", QCP.equals, sysCtrlPeriod.getLong("currentperiod"));
        }

        QFilter costaccountQf = new QFilter("costaccount", QCP.equals, costaccountId);

        // The manufacturing org and cost center conditions are built only when CadEmptyUtils does
        // not treat the value as empty.
        QFilter manuorgQf = CadEmptyUtils.isEmpty(manuorgfId) ? null : new QFilter("manuorg", QCP.equals, manuorgfId);

        // All five filters, some possibly null, are then passed together to
        // DeleteServiceHelper.delete for aca_wipcostchecksave.
        QFilter costcenterQf = CadEmptyUtils.isEmpty(costcenterfIds) ? null : new QFilter("costcenter", QCP.in, costcenterfIds);

        //删除已保存的实盘方案
        DeleteServiceHelper.delete("aca_wipcostchecksave", new QFilter[]{orgQf, costaccountQf, manuorgQf, costcenterQf, periodQf});
    }

    /**
     * Looks up cal_sysctrlentity by org and by cost account within its entries. It returns the
     * first row, whose currentperiod column drives the period filter, or null if there are no
     * rows.
     */
    private DynamicObject getSysCtrlPeriod(Long orgId, Long costaccountId) {
        QFilter periodfilter = new QFilter("org", QCP.equals, orgId);
        periodfilter.and(new QFilter("entry.costaccount", QCP.equals, costaccountId));
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
                "id,entry.currentperiod.id currentperiod,entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate",
                periodfilter.toArray());
        if (cal_sysctrlentity.size() > 0) {
            return cal_sysctrlentity.get(0);
        }
        return null;
    }

}
