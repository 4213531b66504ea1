/*
 * Validates and carries out deletion of material-consumption allocation bills. onPreparePropertys
 * loads the fields that the validator and the after-transaction step read. The anonymous validator
 * checks each bill in turn: its period must be the cost account's current period, and its
 * allocation status must not be confirmed. It then checks all collected bills together for
 * vouchers, using both the bill's own vouchernum and any gl_voucher rows whose sourcebill is the
 * bill id. Once the delete transaction ends, bills whose appnum is "eca" also have their linked
 * eca_costcarrybill rows deleted, but only rows whose voucher number is a single space.
 */
package kd.macc.aca.opplugin.feealloc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 刪除校驗:
 * 1.單據分配狀態為已確認时不可刪除
 * 2.已生成憑證的單據不可刪除
 * 3.不允許對以前期間的數據進行操作
 *
 */
public class MatAllocateDelOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys must be loaded here; otherwise getString and getDynamicObject on them in
        // validate() and endOperationTransaction() would not see the stored values.
        fieldKeys.add("allocstatus");
        fieldKeys.add("vouchernum");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("appnum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                //是否為當前期間
                // <成本账簿的Id,期间的Id>
                Map<Long,Long> costaccountPeriodMap = Maps.newHashMapWithExpectedSize(10);
                // The map above caches each cost account's current period id. For example, five
                // bills in one cost account cause only one PeriodHelper lookup.
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Keyed by bill id, so a bill id that appears twice keeps only the last entity for
                // the voucher check.
                Map<Long,ExtendedDataEntity> voucherCheckMap = new HashMap<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    isCurPeriod(dataEntity,costaccountPeriodMap);
                    checkAllocStatus(dataEntity);
                    long id = dataEntity.getDataEntity().getLong("id");
                    // Bills whose id CadEmptyUtils treats as empty skip the voucher check but
                    // still go through the period and status checks above.
                    if(!CadEmptyUtils.isEmpty(id)){
                        voucherCheckMap.put(id,dataEntity);
                    }
                }
                // Runs once after the loop so gl_voucher is queried for all bills in batches
                // rather than once per bill.
                checkVoucher(voucherCheckMap);
            }

            //是否为当前期间
            private void isCurPeriod(ExtendedDataEntity dataEntity,Map<Long,Long> costaccountPeriodMap) {
                // 實體數據包
                DynamicObject item = dataEntity.getDataEntity();
                // 成本賬簿
                DynamicObject costaccount = item.getDynamicObject("costaccount");
                // 期間
                DynamicObject period = item.getDynamicObject("period");
                Long costaccountId = costaccount.getLong("id");
                Long curPeriodId = costaccountPeriodMap.get(costaccountId);
                // On a cache miss the current period is fetched. When none exists nothing is
                // cached, so the lookup repeats for the next bill in that cost account.
                if(curPeriodId == null){
                    DynamicObject dyn = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                    if(dyn != null){
                        curPeriodId = dyn.getLong("id");
                        costaccountPeriodMap.put(costaccountId,curPeriodId);
                    }
                }

                // Defaults to true, so a bill passes this check when its cost account has no
                // current period.
                boolean isCurPeriod = true;
                if(curPeriodId != null){
                    isCurPeriod = period.getLong("id") == curPeriodId.longValue();
                }
                if(!isCurPeriod){
                    String tip = ResManager.loadKDString("删除失败：不允许对以前期间的数据进行操作。",
                            "MatAllocateDelOpPlugin_0",
                            "macc-aca-opplugin",
                            new Object[0]);
                    addErrorMessage(dataEntity,ResManager.loadKDString(tip,
                            "MatAllocateDelOpPlugin_1",
                            "MatAllocateDelOpPlugin_1",
                            new Object[0]));
                }
            }

            /**
             * 檢查是否生成了憑證
             * @param dataEntityMap
             */
            private void checkVoucher(Map<Long,ExtendedDataEntity> dataEntityMap) {
                Collection<ExtendedDataEntity> dataEntities = dataEntityMap.values();
                String voucherNum;
                // Ids are gathered first and removed only after the loop, so the map is not
                // modified while its values view is being iterated.
                List<Long> removeIds = new ArrayList<>();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject matAlloc = dataEntity.getDataEntity();
                    voucherNum = matAlloc.getString("vouchernum");
                    if(!StringUtils.isEmpty(voucherNum)){
                        long id = matAlloc.getLong("id");
                        if(!CadEmptyUtils.isEmpty(id)){
                            removeIds.add(id);
                        }
                        addErrorMessage(dataEntity,ResManager.loadKDString(
                                "不能删除。当前材料耗用分配单已生成了凭证。",
                                "MatAllocateDelOpPlugin_2",
                                "macc-aca-opplugin",
                                new Object[0]));
                    }
                }

                // 剔除掉dataEntityMap已經产生凭证的
                if(!removeIds.isEmpty()){
                    for (Long id : removeIds) {
                        // Bills already flagged by their own vouchernum are dropped, so the
                        // gl_voucher query covers only the rest and the same message is not added
                        // twice for one field value.
                        dataEntityMap.remove(id);
                    }
                }

                //檢查gl_voucher中是否存在以這些單據為來源的憑證
                Set<Long> ids = dataEntityMap.keySet();
                if(!CadEmptyUtils.isEmpty(ids)){
                    List<Long> idList = new ArrayList<>(ids);
                    // Splits the ids into chunks of at most 20000 per query. For example, 45000
                    // ids give three queries of 20000, 20000 and 5000.
                    List<List<Long>> partitions = Lists.partition(idList, 20000);
                    for (List<Long> partition : partitions) {
                        QFilter[] qf = new QFilter[]{
                                new QFilter("sourcebill", "in", partition)
                        };
                        DataSet vouchers = QueryServiceHelper.queryDataSet("MatAllocDelOp-checkVoucher", "gl_voucher","sourcebill", qf, null);
                        for (Row voucher : vouchers) {
                            Long id = voucher.getLong("sourcebill");
                            if(!CadEmptyUtils.isEmpty(id)){
                                // The filter limits rows to ids in the map, so get returns the
                                // owning bill. A bill with several vouchers gets the message once
                                // per voucher row.
                                addErrorMessage(dataEntityMap.get(id),ResManager.loadKDString(
                                        "不能删除。当前材料耗用分配单已生成了凭证。",
                                        "MatAllocateDelOpPlugin_2",
                                        "macc-aca-opplugin",
                                        new Object[0]));
                            }
                        }
                        vouchers.close();
                    }
                }
            }

            private void checkAllocStatus(ExtendedDataEntity dataEntity) {
                String allocStatus = dataEntity.getDataEntity().getString("allocstatus");
                // The enum value is on the left, so a null allocstatus compares false and the bill
                // passes this check.
                if(ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(allocStatus)){
                    addErrorMessage(dataEntity,ResManager.loadKDString(
                            "不能删除。当前材料耗用记录已经确认分配结果。",
                            "MatAllocateDelOpPlugin_3",
                            "macc-aca-opplugin",
                            new Object[0]));
                }
            }
        });
        // Called after the custom validator is added, so the base class sees the full validator
        // list.
        super.onAddValidators(e);
    }

    /**
     * 刪除關聯的成本結轉單數據
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Holds primary keys of deleted bills whose appnum is "eca"; bills from other apps have no
        // carry bills removed.
        List<Object> ids = new ArrayList<>(16);
        for (DynamicObject dyn : e.getDataEntities()) {
            if("eca".equals(dyn.getString("appnum"))){
                ids.add(dyn.getPkValue());
            }
        }

        // Without eca bills there is nothing to delete, so no delete call is made.
        if(ids.isEmpty()){
            return;
        }

        //憑證號必須為空--已生成憑證的不許删除
        QFilter[] filters = new QFilter[]{
                new QFilter("srcbillid", "in", ids),
                new QFilter("billtype", "=","aca_matalloc"),
                new QFilter("vouchernum", "="," ")
        };
        // Deletes by filter: only carry bills sourced from these ids, of bill type aca_matalloc,
        // with a vouchernum equal to a single space.
        DeleteServiceHelper.delete("eca_costcarrybill", filters);
    }
}
