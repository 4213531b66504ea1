/*
 * Rejects voucher deletion on material allocation bills in two cases: the bill is not in its cost
 * account's current period, or its source business bills already have vouchers generated from cost
 * records. When the background parameter allows it, validate first gathers in one batch the set of
 * source bill ids that have vouchers, and as a side effect fills a map from
 * material-use-collection entry id to source bill id. Each bill is then checked against its
 * account's current period, which is cached per cost account. If that passes, it is checked
 * against the voucher set by its own source bill id and by the bills behind its merge entries.
 */
package kd.macc.aca.opplugin.cal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatAllocateDeleteVoucherValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        Map<Long, Long> costaccountPeriodMap = new HashMap<>(10);
        // Any parameter value other than "1" turns off the voucher lookup; the set then stays
        // empty and only the period check can reject a bill.
        boolean syncCal = "1".equals(CadBgParamUtils.getCadBgParamForString("matAllocVhSyncCal", "1"));
        Set<Long> voucherIds = null;
        Map<Long, Long> matUseEntryId2BizBillId = new HashMap<>(datas.length);
        if (syncCal) {
            voucherIds = getSrcBillIdVoucher(datas, matUseEntryId2BizBillId);
        } else {
            voucherIds = new HashSet<>(10);
        }
        for (ExtendedDataEntity data : datas) {
            DynamicObject dataEntity = data.getDataEntity();
            String billno = dataEntity.getString("billno");
            DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
            DynamicObject period = dataEntity.getDynamicObject("period");
            // A bill without a period gets no checks at all.
            if (period != null) {
                Long costaccountId = costaccount.getLong("id");
                Long curPeriodId = costaccountPeriodMap.get(costaccountId);
                // When no current period is found, nothing is cached. The lookup then repeats for
                // later bills of that account, and the null id lets the bill pass the period
                // check.
                if (curPeriodId == null) {
                    DynamicObject dyn = PeriodHelper.getCurrentPeriod(costaccountId);
                    if (dyn != null) {
                        curPeriodId = dyn.getLong("id");
                        costaccountPeriodMap.put(costaccountId, curPeriodId);
                    }
                }
                // For example, a current period of 101 and a bill period of 100 give an error;
                // equal ids fall through to the voucher check.
                if (curPeriodId != null && curPeriodId.compareTo((Long) period.getPkValue()) != 0) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("单据“%s”非成本账簿当前期间，不能删除凭证。", "MatAllocateDeleteVoucherValidator_0", "macc-aca-opplugin", new Object[0]), billno));

                } else {
                    if (syncCal) {
                        long sourcebillid = dataEntity.getLong("sourcebillid");
                        if (voucherIds.contains(sourcebillid)) {
                            this.addErrorMessage(data, String.format(ResManager.loadKDString("凭证删除失败，单据“%s”已在核算成本记录生成凭证。", "MatAllocateDeleteVoucherValidator_1", "macc-aca-opplugin", new Object[0]), billno));
                        } else {
                            // Each merge entry's material-use-collection entry id is mapped to
                            // that collection's source bill id. The first one with a voucher adds
                            // the error and stops the loop, so a bill gets at most one such
                            // message.
                            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("srcmergeentry");
                            for (DynamicObject dynamicObject : collection) {
                                Long bizBillId = matUseEntryId2BizBillId.get(dynamicObject.getLong("srcmermatcollid"));
                                if (!CadEmptyUtils.isEmpty(bizBillId) && voucherIds.contains(bizBillId)) {
                                    this.addErrorMessage(data, String.format(ResManager.loadKDString("凭证删除失败，单据“%s”已在核算成本记录生成凭证。", "MatAllocateDeleteVoucherValidator_1", "macc-aca-opplugin", new Object[0]), billno));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the source bill ids that have a cost record with a voucher, taken both from the
     * bills themselves and from the collections behind their merge entries. It also fills the
     * given entry-to-bill map.
     */
    private Set<Long> getSrcBillIdVoucher(ExtendedDataEntity[] datas, Map<Long, Long> matUseEntryId2BizBillId) {
        Set<Long> costaccountIds = new HashSet<>(2);
        Set<Long> orgIds = new HashSet<>(2);
        Set<Long> sourceBillIds = new HashSet<>(10);
        Set<Long> matUseEntryId = new HashSet<>(16);
        for (ExtendedDataEntity data : datas) {
            DynamicObject dataEntity = data.getDataEntity();
            long sourcebillid = dataEntity.getLong("sourcebillid");
            DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
            // The cost accounts and orgs of the whole batch filter the cost records.
            if (costaccount != null)
                costaccountIds.add(costaccount.getLong("id"));
            DynamicObject org = dataEntity.getDynamicObject("org");
            if (org != null)
                orgIds.add(org.getLong("id"));
            sourceBillIds.add(sourcebillid);
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("srcmergeentry");
            for (DynamicObject dynamicObject : collection) {
                matUseEntryId.add(dynamicObject.getLong("srcmermatcollid"));
            }
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("getSrcBillIdVoucher", "aca_matusecollect", "entryentity.id entryid, sourcebillid",
                new QFilter("entryentity.id", "in", matUseEntryId).toArray(), null);
        if (dataSet != null) {
            for (Row row : dataSet) {
                matUseEntryId2BizBillId.put(row.getLong("entryid"), row.getLong("sourcebillid"));
                // Collection source bills are added to the search so that merged bills can be
                // matched through them.
                sourceBillIds.add(row.getLong("sourcebillid"));
            }
            dataSet.close();
        }
        // Only cost records of the batch's accounts and orgs count, and only those flagged as
        // vouchered whose data type is not 'A'.
        QFilter filter = new QFilter("costaccount", "in", costaccountIds);
        filter.and(new QFilter("calorg", "in", orgIds));
        filter.and(new QFilter("bizbillid", "in", sourceBillIds));
        filter.and(new QFilter("isfivoucher", "=", true));
        filter.and("datatype", "!=", 'A');
        DataSet records = QueryServiceHelper.queryDataSet("costrecord", "cal_costrecord_subentity", "id,bizbillid", new QFilter[]{filter}, null);

        Set<Long> ids = new HashSet<>(10);
        // The ids are read from a copy so that records stays unread for the join below.
        DataSet recordCopy = records.copy();
        for (Row row : recordCopy) {
            ids.add(row.getLong("id"));
        }
        recordCopy.close();
        Set<Long> voucherGenIds = new HashSet<>(10);
        // When no cost record matches, no voucher query is needed and the empty set is returned.
        if (ids.isEmpty()) {
            records.close();
            return voucherGenIds;
        }
        filter = new QFilter("costrecordid", "in", ids);
        // Vouchers whose source is 'E' are left out.
        filter.and(new QFilter("vouchersource", "!=", "E"));
        DataSet voucherDs = QueryServiceHelper.queryDataSet("cal_voucher", "cal_voucher", "costrecordid", filter.toArray(), null);

        // Joining the record id to costrecordid keeps the bizbillid of each cost record that has a
        // voucher row.
        records = records.join(voucherDs).on("id", "costrecordid").select(new String[]{"bizbillid"}).finish();
        for (Row row : records) {
            voucherGenIds.add(row.getLong("bizbillid"));
        }
        voucherDs.close();
        records.close();
        return voucherGenIds;
    }

}
