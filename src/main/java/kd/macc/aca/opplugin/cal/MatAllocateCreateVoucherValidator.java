/*
 * Checks material allocation bills before vouchers are generated: a bill must be in its cost
 * account's current period, have allocation status 2, have a source bill whose allocation count
 * matches its cost record entry count, carry no voucher number, and neither its source bill nor
 * the business bills behind its merge entries may have cost records with a voucher.
 * getSrcBillIdForEquCount runs once per batch, before the bill loop, returning the mismatched
 * source bill ids while filling the voucher bill id set and the merge-entry-to-business-bill map
 * that the loop reads. Each failure among the first four checks ends that bill's checks.
 */
package kd.macc.aca.opplugin.cal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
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

/**
 * 材料分配生成凭证校验器
 */
public class MatAllocateCreateVoucherValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.dataEntities;
		// Background parameter matAllocVhSyncCal, default 1, turns on the batch count and voucher
		// lookups; any other value leaves the three collections empty.
		boolean syncCal = "1".equals(CadBgParamUtils.getCadBgParamForString("matAllocVhSyncCal", "1"));
		Set<Long> srcBillIdForEquCount = null;
		Set<Long> voucherIds = new HashSet<>(10);
		Map<Long, Set<Long>> costCenterAlloc2BizBill = new HashMap<>(16);
		if (syncCal) {
			srcBillIdForEquCount = getSrcBillIdForEquCount(voucherIds, costCenterAlloc2BizBill);
		} else {
			srcBillIdForEquCount = new HashSet<>(10);
		}
		Map<Long, Long> costaccountPeriodMap = new HashMap<>(10);
		for (ExtendedDataEntity data : datas) {
			DynamicObject dataEntity = data.getDataEntity();
			String billno = dataEntity.getString("billno");
			long sourcebillid = dataEntity.getLong("sourcebillid");

			DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
			DynamicObject period = dataEntity.getDynamicObject("period");

			// Bills without a period are not checked.
			if (period != null) {
				Long costaccountId = costaccount.getLong("id");
				Long curPeriodId = costaccountPeriodMap.get(costaccountId);
				if (curPeriodId == null) {
					// Cached only when a current period is found, so a cost account without one is
					// looked up again for each of its bills.
					DynamicObject dyn = PeriodHelper.getCurrentPeriod(costaccountId);
					if (dyn != null) {
						curPeriodId = dyn.getLong("id");
						costaccountPeriodMap.put(costaccountId, curPeriodId);
					}
				}

				// A cost account with no current period lets the bill pass this check.
				if (curPeriodId != null && curPeriodId.compareTo((Long) period.getPkValue()) != 0) {
					addErrorMessage(data, String.format(ResManager.loadKDString("单据“%s”非成本账簿当前期间，不能生成凭证。",
							"MatAllocateCreateVoucherValidator_0", "macc-aca-opplugin", new Object[0]),
							billno));
					continue;
				}
				String allocstatus = dataEntity.getString("allocstatus");
				if (!"2".equals(allocstatus)) {
					addErrorMessage(data,
							String.format(ResManager.loadKDString("单据“%s”的分配状态不是已确认状态，不能生成凭证。",
									"MatAllocateCreateVoucherValidator_1", "macc-aca-opplugin",
									new Object[0]), billno));
					continue;
				}
				// The source bill is in the mismatch set returned by getSrcBillIdForEquCount.
				if (srcBillIdForEquCount.contains(sourcebillid)) {
					addErrorMessage(data,
							String.format(ResManager.loadKDString("单据“%s”对应源单的分配单总数与源单分录数不相等，不能生成凭证。",
									"MatAllocateCreateVoucherValidator_2", "macc-aca-opplugin",
									new Object[0]), billno));
					continue;
				}
				String vouchernum = dataEntity.getString("vouchernum");
				if (!CadEmptyUtils.isEmpty(vouchernum)) {
					addErrorMessage(data,
							String.format(ResManager.loadKDString("单据“%s”已生成凭证，不允许重复生成。",
									"MatAllocateCreateVoucherValidator_3", "macc-aca-opplugin",
									new Object[0]), billno));
					continue;
				}

				// If the source bill itself has cost records with a voucher, the error at the end
				// is added; otherwise the business bills behind each merge entry are checked.
				if (!voucherIds.contains(sourcebillid)) {
					DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("srcmergeentry");

					for (DynamicObject dynamicObject : collection) {
						// Business bills that getSrcBillIdForEquCount mapped to this merge entry's
						// id; the first entry without any stops the scan of the remaining entries.
						Set<Long> bizBillIdSet = costCenterAlloc2BizBill.get(dynamicObject.getLong("id"));
						if (CadEmptyUtils.isEmpty(bizBillIdSet)) {
							// 材料分配单来源不是合并业务单据
							break;
						}
						// A count mismatch on any business bill adds one error and ends the merge
						// entry scan.
						boolean error = false;
						for (Long bizBillId : bizBillIdSet) {
							if (srcBillIdForEquCount.contains(bizBillId)) {
								addErrorMessage(data, String.format(
										ResManager.loadKDString("单据“%s”对应源单的分配单总数与源单分录数不相等，不能生成凭证。",
												"MatAllocateCreateVoucherValidator_2",
												"macc-aca-opplugin", new Object[0]),
										billno));
								error = true;
								break;
							}
						}
						if (error) {
							break;
						}
						// The voucher check runs only when no business bill of this entry had a
						// count mismatch.
						for (Long bizBillId : bizBillIdSet) {
							if (voucherIds.contains(bizBillId)) {
								addErrorMessage(data, String.format(
										ResManager.loadKDString("单据“%s”对应的核算成本记录已生成凭证，不允许重复生成。",
												"MatAllocateCreateVoucherValidator_4",
												"macc-aca-opplugin", new Object[0]),
										billno));
								break;
							}
						}
					}
					// Bills that reach the merge entry scan never get the error below.
					continue;
				}
				addErrorMessage(data,
						String.format(ResManager.loadKDString("单据“%s”对应的核算成本记录已生成凭证，不允许重复生成。",
								"MatAllocateCreateVoucherValidator_4", "macc-aca-opplugin",
								new Object[0]), billno));
			}
		}
	}

	/**
	 * Delegates with a null map, so the other overload fills a map of its own that the caller
	 * never sees.
	 */
	private Set<Long> getSrcBillIdForEquCount(Set<Long> voucherIds) {
		return getSrcBillIdForEquCount(voucherIds, null);
	}

	/**
	 * Counts rows per source bill, one for each batch bill and one for each collected material use
	 * entry, and compares that count with the cost record entries of the same business bill.
	 * Example: three batch bills with source bill 100 and four cost record entries for 100 give 3
	 * against 4, so 100 is returned.
	 */
	private Set<Long> getSrcBillIdForEquCount(Set<Long> voucherIds, Map<Long, Set<Long>> costCenterAlloc2BizBill) {
		if (costCenterAlloc2BizBill == null) {
			costCenterAlloc2BizBill = new HashMap<>(voucherIds.size());
		}

		ExtendedDataEntity[] datas = this.dataEntities;
		Set<Long> srcBillIds = new HashSet<>(10);

		List<Object[]> objectList = new ArrayList<>(10);

		Set<Long> costAccountIds = new HashSet<>(2);

		// Maps each merge entry's material collection entry id to the merge entry's own id.
		Map<Long, Long> matUse2CostCenterAlloc = new HashMap<>(dataEntities.length);

		for (ExtendedDataEntity data : datas) {
			DynamicObject dataEntity = data.getDataEntity();
			long sourcebillid = dataEntity.getLong("sourcebillid");
			// Empty ids stay out of the query set, but the bill still adds a count row below.
			if (!CadEmptyUtils.isEmpty(sourcebillid)) {
				srcBillIds.add(sourcebillid);
			}
			objectList.add(new Object[] { sourcebillid, 1 });
			costAccountIds.add(dataEntity.getLong("costaccount.id"));

			// 合并业务单据Id
			DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("srcmergeentry");
			if (!CadEmptyUtils.isEmpty(collection)) {
				for (DynamicObject dynamicObject : collection) {
					matUse2CostCenterAlloc.put(dynamicObject.getLong("srcmermatcollid"), dynamicObject.getLong("id"));
				}
			}

		}

		// Finds the material use collection bill of each collected entry; its source bill is the
		// business bill.
		DynamicObjectCollection matUseCollectBillId = QueryServiceHelper.query("aca_matusecollect",
				"entryentity.id id, sourcebillid",
				new QFilter("entryentity.id", "in", matUse2CostCenterAlloc.keySet()).toArray());
		for (DynamicObject dynamicObject : matUseCollectBillId) {
			// Each business bill goes into the merge entry map, the count rows and the query set.
			costCenterAlloc2BizBill.computeIfAbsent(matUse2CostCenterAlloc.get(dynamicObject.getLong("id")),
					(key) -> new HashSet<Long>(16)).add(dynamicObject.getLong("sourcebillid"));

			objectList.add(new Object[] { dynamicObject.getLong("sourcebillid"), 1 });
			srcBillIds.add(dynamicObject.getLong("sourcebillid"));
		}

		// In-memory dataset of (sourcebillid, 1) rows; grouping sums them into
		// sourcebillentrycount per source bill.
		DataSet srcbillDataSet = Algo.create("macc-aca-opplugin").createDataSet(objectList.iterator(),
				getSourceRowMeta());
		objectList.clear();
		srcbillDataSet = srcbillDataSet.groupBy(new String[] { "sourcebillid" }).sum("sourcebillentrycount").finish();
		// The cost record query covers the direct source bill ids and the merged business bill ids.
		QFilter filter = new QFilter("bizbillid", "in", srcBillIds);
		filter.and("costaccount", "in", costAccountIds);
		filter.and("datatype", "!=", 'A');
		// One row per cost record entry with a constant entrycount of 1, limited to the batch's
		// cost accounts.
		DataSet costRecordDataSet = QueryServiceHelper.queryDataSet("getSrcBillEntryCount",
				"cal_costrecord_subentity", "bizbillid,isfivoucher,entry.id as entryid,1 as entrycount",
				new QFilter[] { filter }, null);

		// The copy lets the same query feed both this scan and the grouping below; distinct
		// business bills with an entry whose isfivoucher is true go into voucherIds.
		DataSet costRecordDataSetCopy = costRecordDataSet.copy().filter("isfivoucher=true").select("bizbillid")
				.distinct();

		for (Row row : costRecordDataSetCopy) {
			voucherIds.add(row.getLong("bizbillid"));
		}
		costRecordDataSetCopy.close();

		costRecordDataSet = costRecordDataSet.groupBy(new String[] { "bizbillid" }).sum("entrycount").finish();
		// The inner join keeps only source bills that have cost record entries, so a source bill
		// with none is never reported.
		DataSet dataSet = srcbillDataSet.join(costRecordDataSet, JoinType.INNER).on("sourcebillid", "bizbillid")
				.select(srcbillDataSet.getRowMeta().getFieldNames(), new String[] { "entrycount" }).finish();
		dataSet = dataSet.filter("sourcebillentrycount != entrycount");
		// The input id set is reused to hold the result.
		srcBillIds.clear();
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			Long sourcebillid = row.getLong("sourcebillid");
			if (!CadEmptyUtils.isEmpty(sourcebillid)) {
				srcBillIds.add(sourcebillid);
			}
		}
		dataSet.close();
		srcbillDataSet.close();
		costRecordDataSet.close();
		return srcBillIds;
	}

	/**
	 * Schema of the count rows; the field order matches the two-element arrays.
	 */
	private RowMeta getSourceRowMeta() {
		List<Field> fields = new ArrayList<>(10);
		fields.add(new Field("sourcebillid", DataType.LongType));
		fields.add(new Field("sourcebillentrycount", DataType.IntegerType));
		return new RowMeta(fields.toArray(new Field[] {}));
	}
}
