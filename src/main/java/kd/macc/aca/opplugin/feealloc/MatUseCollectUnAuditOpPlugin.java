/*
 * When collection bills are unaudited, this removes the allocation data built from their entries.
 * onPreparePropertys loads the entry ids, appnum and cost account that endOperationTransaction
 * reads, and onAddValidators registers MatUseAllocVoucherValidator. After the transaction, entry
 * ids from every selected bill are pooled into one list. The first appnum and the first non-empty
 * cost account decide the period and whether change records are written, so the whole batch is
 * handled as one app and one cost account.
 */
package kd.macc.aca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 归集单反审核插件
 *
 */
public class MatUseCollectUnAuditOpPlugin  extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.id");
        e.getFieldKeys().add("appnum");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("costaccount");
    }

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MatUseAllocVoucherValidator());
	}

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> matUseEntryIds = new ArrayList<>();
        Long costAccountId = 0L;
        String appnum = null;
        // appnum and costAccountId come from the first bill that supplies them; later bills only
        // add their entry ids.
        for (DynamicObject dataEntity : dataEntities) {
            if(appnum == null){
                appnum = dataEntity.getString("appnum");
            }
            List<Object> entryIds = dataEntity.getDynamicObjectCollection("entryentity").stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            matUseEntryIds.addAll(entryIds);
            if(costAccountId == 0L){
                DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
                if (costAccount != null) {
                    costAccountId = costAccount.getLong("id");
                }
            }
        }
        // If no current period is found, periodId stays 0 and the filter then matches only
        // allocation rows whose period is 0.
        Long periodId = 0L;
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (Objects.nonNull(curPeriod))
            periodId = curPeriod.getLong("id");
        QFilter filter = new QFilter("srcmergeentry.srcmermatcollid", "in", matUseEntryIds);
        filter.and("period","=",periodId);
        // For the sca app, cost change records are written for the matching aca_matalloc bills
        // before they are deleted, because the query needs the rows to still exist.
        if("sca".equals(appnum)){
            DynamicObjectCollection allocBills = QueryServiceHelper.query("aca_matalloc", "id", new QFilter[]{filter});
            Set<Long> allocBillIds = DynamicObjectHelper.getIdSet(allocBills, "id");
            CostChangeRecHelper.writeCostChangeRecForAllocDel(allocBillIds);
        }
        DeleteServiceHelper.delete("aca_matalloc", new QFilter[]{filter});
        //删除分录引入的成本中心分配数据
        filter = new QFilter("srcbillentryentity.srcbillentryid", "in", matUseEntryIds).and("appnum","=","aca");
        DeleteServiceHelper.delete("cad_costcenteralloc", new QFilter[]{filter});
    }
}
