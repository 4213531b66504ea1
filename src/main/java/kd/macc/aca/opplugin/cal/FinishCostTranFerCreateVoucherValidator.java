/*
 * Checks finish-cost transfer bills before vouchers are generated: each bill with a period must be
 * in its cost account's current period and have no voucher number, and then one query checks
 * whether the cost records of the remaining bills already carry a voucher. The current period of
 * each cost account is read from cal_sysctrlentity once and cached in a map. Bills passing the
 * first checks put their source bill and cost account ids into two sets that drive the second
 * query, whose hits are matched back to bills by bill number.
 */
package kd.macc.aca.opplugin.cal;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 完工产品成本转出凭证校验器
 */
public class FinishCostTranFerCreateVoucherValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        // Filled only by bills that passed the period and voucher-number checks; if it stays empty
        // the cost record query is skipped.
        Set<Object> checkSrcBillIds = Sets.newHashSetWithExpectedSize(10);
        Set<Object> checkCostaccountIds = Sets.newHashSetWithExpectedSize(10);
        // Declared outside the loop but always set before it is read in the same iteration.
        Long costaccountId = 0L;
        // 当前期间
        Map<Long, Long> costaccountPeriodMap = Maps.newHashMapWithExpectedSize(10);
        for (ExtendedDataEntity data : datas) {
            DynamicObject dataEntity = data.getDataEntity();
            String billno = dataEntity.getString("billno");
            DynamicObject org = dataEntity.getDynamicObject("org");
            DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
            DynamicObject period = dataEntity.getDynamicObject("period");

            // Bills without a period get no checks in this loop.
            if (period != null) {
                costaccountId = (Long) costaccount.getPkValue();
                Long currentperiod = costaccountPeriodMap.get(costaccountId);
                // The first bill of a cost account queries the enabled control entry for its org
                // and cost account; later bills reuse the cached value.
                if (currentperiod == null) {
                    QFilter qfOrg = new QFilter("org", "=", org.getPkValue());
                    QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costaccount.getPkValue());
                    // 状态为已启用
                    QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');
                    DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity",
                            "entry.currentperiod currentperiod", new QFilter[] {qfOrg, qfCostAccount, isInitFilter});
                    if (res != null) {
                        currentperiod = res.getLong("currentperiod");
                    } else {
                        // With no enabled entry 0 is cached, so the query is not repeated and
                        // bills of that account are checked against 0 next.
                        currentperiod = 0L;
                    }
                    costaccountPeriodMap.put(costaccountId, currentperiod);
                }

                // Example: cached current period 5 and bill period 6 give this error, and the bill
                // gets no further checks in this loop.
                if (CadEmptyUtils.isEmpty(currentperiod) || currentperiod.compareTo((Long)period.getPkValue()) != 0) {
                    addErrorMessage(data,
                        String.format(ResManager.loadKDString("单据“%s”非成本账簿当前期间，不能生成凭证。",
                            "FinishCostTranFerCreateVoucherValidator_3", "macc-aca-opplugin",
                            new Object[0]), billno));
                    continue;
                }

                String vouchernum = dataEntity.getString("vouchernum");
                if (!CadEmptyUtils.isEmpty(vouchernum)) {
                    addErrorMessage(data, String
                        .format(ResManager.loadKDString("单据“%s”已生成凭证，不允许重复生成。",
                            "FinishCostTranFerCreateVoucherValidator_4", "macc-aca-opplugin",
                            new Object[0]), billno));
                } else {
                    // Queues the bill's source bill and cost account for the combined cost record
                    // check.
                    checkSrcBillIds.add(dataEntity.getLong("sourcebill"));
                    checkCostaccountIds.add(costaccountId);
                }
            }
        }

        if (!checkSrcBillIds.isEmpty()) {
            // 查询已生成凭证的核算成本记录子分录
            QFilter filter = new QFilter("bizbillid", "in", checkSrcBillIds);
            filter.and("isvoucher", "=", true);
            // The filter uses the cost accounts of the bills checked.
            filter.and("costaccount", "in", checkCostaccountIds);
            filter.and("datatype", "!=", 'A');

            // Only the bill number of each matching cost record entry is read.
            DataSet ds = QueryServiceHelper.queryDataSet("COSTRECORD_SUBENTITY", "cal_costrecord_subentity", "billno",
                filter.toArray(), null);

            if (!ds.isEmpty()) {
                Set<String> vBillNos = Sets.newHashSetWithExpectedSize(10);
                for (Row row : ds) {
                    vBillNos.add(row.getString("billno"));
                }

                // Every bill of the batch is matched by bill number against those records,
                // including bills that already failed a check above.
                for (ExtendedDataEntity data : datas) {
                    DynamicObject dataEntity = data.getDataEntity();
                    String billno = dataEntity.getString("billno");
                    if (vBillNos.contains(billno)) {
                        addErrorMessage(data, String
                            .format(ResManager.loadKDString("单据“%s”对应的核算成本记录已生成凭证，不允许重复生成。",
                                "FinishCostTranFerCreateVoucherValidator_5",
                                "macc-aca-opplugin", new Object[0]), billno));
                    }
                }
            }
            // Closed whether or not rows came back.
            ds.close();
        }

    }

}
