/*
 * Checks in-process adjustment bills on save and submit, and first refreshes imported bills with
 * recalculated data; each failed rule adds an error message to the bill. For each bill, validate
 * calls relateData and then checkData. relateData refills data for imported bills: through
 * relaCalcResultInfo it reloads ending results, merges them into entries and sub rows, and spreads
 * each entry's adjustment amount over its sub rows. checkData then checks process data, duplicate
 * sub-elements, sub-material rows and amount sums. Key-column sets are cached per org and cost
 * account for one validate call. validateProcessInfo may also write the process entry and cost
 * center back onto the bill.
 */
package kd.macc.aca.opplugin.wipadjust;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.aca.common.helper.WipAdjustHelper;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 在产品保存校验  保存&&提交校验（在后端进行）
 */
public class WipAdjustBillSaveValidator  extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Cache keyed "orgId@costaccountId", so bills that share an org and cost account look up
		// their key columns only once per validate call.
		Map<String, Set<String>> costaccountKeyColMap = new HashMap<>(10);

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject item = dataEntity.getDataEntity();
			// Runs before checkData because it can rewrite entries, amounts and sub-item JSON that
			// the checks then read.
			this.relateData(dataEntity);
			Long orgId = item.getLong("org.id");
			Long costaccountId = item.getLong("costaccount.id");
			String key = String.format("%s@%s", orgId, costaccountId);
			Set<String> calcKeys = costaccountKeyColMap.get(key);
			if (calcKeys == null) {
				calcKeys = CalcKeycolHelper.getCostaccountKeyCols(orgId, costaccountId, "aca");
				costaccountKeyColMap.put(key, calcKeys);
			}
			// The sub-material duplicate check is on only when the account has no key columns; sub
			// rows taken from results are also keyed by calckeycol in relaCalcResultInfo.
			checkData(dataEntity, CadEmptyUtils.isEmpty(calcKeys));
		}
	}

	/**
	 * 校验
	 */
	private void checkData(ExtendedDataEntity dataEntity, boolean checkRepeat) {
		DynamicObject bill = dataEntity.getDataEntity();

		// This prefix is the first argument of every message; it switches to the submit text when
		// the operation key is "submit", ignoring case.
		String operationMsg = ResManager.loadKDString("保存失败。", "WipAdjustBillSaveValidator_25", "macc-aca-opplugin");
		if (this.getOperateKey().equalsIgnoreCase("submit")) {
			operationMsg = ResManager.loadKDString("提交失败。", "WipAdjustBillSaveValidator_27", "macc-aca-opplugin");
		}

		String source = dataEntity.getDataEntity().getString("source");

		// 生产工单存在工序结构时校验单据工序信息
		if (QueryServiceHelper.exists("cad_processstructure",
				new QFilter("mftorderentryid", "=", bill.getLong("costobject.probill")).toArray())) {
			// 按账簿的工序成本模式校验
			long costAccountId = bill.getLong("costaccount.id");
			// The mode is read per bill from the cost account and is not cached like the key
			// columns.
			ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(costAccountId);
			// A null or empty result means the bill passes; otherwise it is a format pattern for
			// the message below.
			String validateProcess = this.validateProcessInfo(bill, processCostType);
			if (!CadEmptyUtils.isEmpty(validateProcess)) {
				// The process-mode pattern takes four arguments (prefix, cost object bill number,
				// process sequence, operation number); the cost-center pattern takes three.
				if (ProcessCostModeEnum.process.equals(processCostType)) {
					this.addErrorMessage(dataEntity,
							String.format(validateProcess, operationMsg, bill.getString("costobject.billno"),
									bill.getString("processseq"), bill.getString("oprno")));
				} else {
					this.addErrorMessage(dataEntity, String.format(validateProcess, operationMsg,
							bill.getString("costobject.billno"), bill.getString("pccostcenter.number")));
				}
				// A process failure skips all entry checks for this bill.
				return;
			}
		}
		
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
		// Holds "subelementId@outsourcetype" keys. Sub-element 5 with a blank type gives "5@" and
		// with type A gives "5@A", so the same sub-element is allowed once per outsource type.
		Set<String> subelementSet = new HashSet<>(16);
		// 成本对象
		DynamicObject costobjectDyn = bill.getDynamicObject("costobject");
		// A missing cost object is treated as not outsourced.
		boolean isOutsource = costobjectDyn != null && costobjectDyn.getBoolean("isoutsource");
		for (DynamicObject entry : entries) {
			DynamicObject subelement = (DynamicObject) entry.get("subelement");
			String subelementName = "";
			Long subelementId = 0L;
			// If the reference is not loaded, the raw id column is used and the name stays empty
			// in messages.
			if (subelement == null) {
				subelementId = entry.getLong("subelement_id");
			} else {
				subelementId = subelement.getLong("id");
				subelementName = subelement.getString("name");
			}
			// Entries without a sub-element are reported and kept out of the duplicate set.
			if (CadEmptyUtils.isEmpty(subelementId)) {
				this.addErrorMessage(dataEntity, String
						.format(ResManager.loadKDString("“%s”成本信息中成本子要素不能为空。",
								"WipAdjustBillSaveValidator_2", "macc-aca-opplugin"), operationMsg));
				continue;
			}
			String outSourceType = entry.getString("outsourcetype");
			// Null becomes "" so that it builds the same key as a blank type.
			if (outSourceType == null) {
				outSourceType = "";
			}
			// This only adds a message; the entry still goes through the duplicate check below.
			if (!isOutsource && !StringUtils.isBlank(outSourceType)) {
				this.addErrorMessage(dataEntity,
						String.format(
								ResManager.loadKDString(
										"“%1$s”成本对象非委外时，成本子要素“%2$s”，委外成本类型不需要填值。",
										"WipAdjustBillSaveValidator_21", "macc-aca-opplugin"),
								operationMsg, subelementName));
			}
			String subElementOutType = String.format("%s@%s", subelementId, outSourceType);
			if (subelementSet.contains(subElementOutType)) {
				String tipMsg;
				// A blank type names only the sub-element; otherwise the message also shows the
				// type label from getOutSourceType.
				if (StringUtils.isBlank(outSourceType)) {
					tipMsg = String.format(ResManager.loadKDString("“%1$s”成本信息中成本子要素“%2$s”重复。",
							"WipAdjustBillSaveValidator_14", "macc-aca-opplugin"), operationMsg, subelementName);
				} else {
					tipMsg = String.format(ResManager.loadKDString("“%1$s”成本信息中成本子要素“%2$s”和委外成本类型“%3$s”重复。",
							"WipAdjustBillSaveValidator_15", "macc-aca-opplugin"), operationMsg, subelementName,
							getOutSourceType(outSourceType));
				}
				this.addErrorMessage(dataEntity, tipMsg);
			} else {
				subelementSet.add(subElementOutType);
			}
		}
		// Bills whose source is "import" skip the amount checks; relateData has already refreshed
		// them.
		if (!"import".equals(source)) { // 导入的单据不做校验
			BigDecimal qty = bill.getBigDecimal("adjustqty");
			// Stays true only while every entry's adjustamt and every kept sub row's quantity and
			// amount are zero; once it is false it is never reset.
			boolean isNoQtyAndAmt = true;
			for (DynamicObject entry : entries) {
				DynamicObject subelement = (DynamicObject) entry.get("subelement");
				BigDecimal adjustAmt = entry.getBigDecimal("adjustamt");
				if (isNoQtyAndAmt) {
					isNoQtyAndAmt = adjustAmt.compareTo(BigDecimal.ZERO) == 0;
				}
				// Sub-material checks run only for entries whose sub-element type is "001"; other
				// entries only feed the zero flag.
				if (subelement == null || !"001".equals(subelement.getString("type"))) {
					continue;
				}
				DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");

				BigDecimal totalAmt = BigDecimal.ZERO;
				// Key is "materialId@versionId@auxptyId", with 0 for a missing version or aux
				// property.
				Set<String> submaterialSet = new HashSet<>(16);
				Iterator<DynamicObject> iterator = subEntrys.iterator();
				while (iterator.hasNext()) {
					DynamicObject subEntry = iterator.next();
					String subDataType = subEntry.getString("subdatatype");
					DynamicObject submaterial = (DynamicObject) subEntry.get("submaterial");
					BigDecimal subMatAdjQty = subEntry.getBigDecimal("submatadjqty");
					BigDecimal subMatAdjAmt = subEntry.getBigDecimal("submatadjamt");

					boolean isSubMatAdjZero = subMatAdjQty.compareTo(BigDecimal.ZERO) == 0
							&& subMatAdjAmt.compareTo(BigDecimal.ZERO) == 0;
					/**
					 * 非系统导入、未选子项物料且调整数量和调整金额都为零的行直接删除
					 */
					if (!"sysImport".equals(subDataType) && submaterial == null && isSubMatAdjZero) {
						// Removing through the iterator keeps the loop valid and drops the row
						// from the bill's collection; the row adds nothing to totalAmt or the zero
						// flag.
						iterator.remove();
						continue;
					}
					Long submaterialId = 0L;
					Long versionId = 0L;
					Long auxptyId = 0L;
					String submaterialNumber = "";
					// Rows without a sub material skip the per-material checks but still count
					// toward totalAmt and the zero flag.
					if (submaterial != null) {
						submaterialNumber = submaterial.getString("number");
						submaterialId = submaterial.getLong("id");
						versionId = subEntry.get("version") == null ? 0L
								: ((DynamicObject) subEntry.get("version")).getLong("id");
						auxptyId = subEntry.get("auxpty") == null ? 0L
								: ((DynamicObject) subEntry.get("auxpty")).getLong("id");

						// 启用了辅助属性的物料需选择辅助属性
						if (BomRouterHelper.isEnableAuxprop(submaterial) && auxptyId.longValue() == 0L) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
									"%1$s成本信息成本子要素“%2$s”下，子项物料信息中子项物料编码“%3$s”开启了辅助属性且辅助属性影响成本，请录入子项物料辅助属性。",
									"WipAdjustBillSaveValidator_33", "macc-aca-opplugin"), operationMsg,
									subelement.getString("name"), submaterialNumber));
						}
						String submaterialSetKey = String.format("%s@%s@%s", submaterialId, versionId, auxptyId);
						// When checkRepeat is false, the key is added again, which leaves the set
						// unchanged.
						if (submaterialSet.contains(submaterialSetKey) && checkRepeat) {
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString(
											"%1$s成本信息成本子要素“%2$s”下，子项物料信息中子项物料编码“%3$s”重复。",
											"WipAdjustBillSaveValidator_34", "macc-aca-opplugin"), operationMsg,
											subelement.getString("name"), submaterialNumber));
						} else {
							submaterialSet.add(submaterialSetKey);
						}
						/**
						 * 账簿启用分项且是提交操作时才检查分项录入
						 */
						Long costaccountId = bill.getLong("costaccount.id");
						// Read again for each sub row that has a material, though the result
						// depends only on the cost account.
						boolean isViewSubItem = CostaccountHelper.getCostElementByCostAccount(costaccountId);

						// Sub-item entry is checked only on submit and only when the account flag
						// above is true.
						if (this.getOperateKey().equalsIgnoreCase("submit") && isViewSubItem) {
							String subjson = subEntry.getString("subitemjson_tag");

							if (!StringUtils.isEmpty(subjson)) {
								// A JSON array of sub items; each sadjustamt is added, with null
								// counted as zero.
								List<WipAdjustSubItem> subitems = JSON.parseArray(subjson, WipAdjustSubItem.class);
								BigDecimal subItemAdjAmt = BigDecimal.ZERO;
								// 检查其子项物料信息的金额是否等于分项录入的总和
								for (WipAdjustSubItem subitem : subitems) {
									subItemAdjAmt = subItemAdjAmt.add(BigDecimalUtil.getOrZero(subitem.getSadjustamt()));
									if (CadEmptyUtils.isEmpty(subitem.getSsubelement())) {
										this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
												"%1$s成本信息成本子要素“%2$s”下，子项物料信息中子项物料编码“%3$s”的分项调整存在子要素为空的数据。",
												"WipAdjustBillSaveValidator_35", "macc-aca-opplugin"), operationMsg,
												subelement.getString("name"), submaterialNumber));
									}
								}
								// compareTo ignores scale, so 10.5 matches 10.50, but 10.50
								// against 10.49 fails.
								if (subItemAdjAmt.compareTo(subMatAdjAmt) != 0) {
									this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
											"%1$s成本信息成本子要素“%2$s”下，子项物料信息中子项物料编码“%3$s”的调整金额≠其分项调整金额之和。",
											"WipAdjustBillSaveValidator_31", "macc-aca-opplugin"), operationMsg,
											subelement.getString("name"), submaterialNumber));
								}
							} else {
								this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
										"账簿启用分项时，%1$s成本信息成本子要素“%2$s”下，子项物料信息中子项物料编码“%3$s”的分项调整为空，请确认。",
										"WipAdjustBillSaveValidator_36", "macc-aca-opplugin"), operationMsg,
										subelement.getString("name"), submaterialNumber));
							}
						}
					}
					if (isNoQtyAndAmt) {
						isNoQtyAndAmt = isSubMatAdjZero;
					}
					// The sum covers every kept row, including rows without a sub material.
					totalAmt = totalAmt.add(subMatAdjAmt);
				}
				// On submit, an entry of 100 with sub rows of 60 and 40 passes, while rows of 60
				// and 30 add this error.
				if (this.getOperateKey().equalsIgnoreCase("submit") && totalAmt.compareTo(adjustAmt) != 0) {
					this.addErrorMessage(dataEntity, String
							.format(ResManager.loadKDString("“%1$s”成本子要素“%2$s”的调整金额不等于其子项物料调整金额之和。",
									"WipAdjustBillSaveValidator_19", "macc-aca-opplugin"), operationMsg,
									subelement.getString("name")));
				}
			}
			// On submit, a zero header adjustqty together with a still-true flag means no quantity
			// or amount was entered anywhere.
			if (this.getOperateKey().equalsIgnoreCase("submit") && qty.compareTo(BigDecimal.ZERO) == 0
					&& isNoQtyAndAmt) {
				this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
						"%s调整数量、调整金额、子项物料调整数量、子项物料调整金额必须要有一个有值，不能全为空。",
						"WipAdjustBillSaveValidator_9", "macc-aca-opplugin"), operationMsg));
			}
		}
	}
	/**
	 * Returns null on pass, otherwise a format pattern; in process mode it can fill processentryid
	 * and pccostcenter from cad_processstructure.
	 */
	private String validateProcessInfo(DynamicObject bill, ProcessCostModeEnum processCostType) {
		boolean pass = true;
		String info = null;
		switch (processCostType) {
			// Nothing is looked up when both the process entry and the cost center are already
			// set.
			case process:
				// 工序核算单元或成本中心为空时，按序列号和工序号重新关联
				if (CadEmptyUtils.isEmpty(bill.getLong("processentryid.id"))
						|| CadEmptyUtils.isEmpty(bill.getLong("pccostcenter.id"))) {
					if (CadEmptyUtils.isEmpty(bill.getString("processseq"))
							|| CadEmptyUtils.isEmpty(bill.getString("oprno"))) {
						// This branch leaves info null, so the method still returns null.
						pass = false;
					} else {
						
						// 校验序列号工序号存在与否
						DynamicObject processStructure = null;
						// Looks up by id only when the process entry is known and the cost center
						// is empty.
						if (!CadEmptyUtils.isEmpty(bill.getLong("processentryid.id"))
								&& CadEmptyUtils.isEmpty(bill.getLong("pccostcenter.id"))) {
							// 工序核算单元存在、成本中心为空时，按工序核算单元查找
							processStructure = QueryServiceHelper.queryOne("cad_processstructure", "id, costcenter",
									new QFilter("id", "=", bill.getLong("processentryid.id")).toArray());
						}
						// Falls back to the order entry plus sequence and operation numbers, also
						// when the id lookup found nothing.
						if (processStructure == null) {
							// 按生产工单分录、序列号和工序号查找
							processStructure = QueryServiceHelper.queryOne("cad_processstructure", "id, costcenter",
									new QFilter("mftorderentryid", "=", bill.getLong("costobject.probill"))
											.and("processseq", "=", bill.getString("processseq"))
											.and("oprno", "=", bill.getString("oprno")).toArray());
						}
						if (processStructure == null) {
							pass = false;
							info = ResManager.loadKDString("%1$s%2$s序列号%3$s工序号%4$s不存在。",
									"WipAdjustBillSaveValidator_28", "macc-aca-opplugin");
						} else {
							// Writes both values onto the bill, so later processing sees the
							// matched structure row.
							bill.set("processentryid", processStructure.getLong("id"));
							bill.set("pccostcenter", processStructure.getLong("costcenter"));
						}
					}
				}
				break;
			case costcenter:
				// In costcenter mode the only rule is that a cost center is present.
				if (CadEmptyUtils.isEmpty(bill.getLong("pccostcenter.id"))) {
					pass = false;
					info = ResManager.loadKDString("%1$s%2$s工序成本中心%3$s在“车间投入产出单”不存在。",
							"WipAdjustBillSaveValidator_29", "macc-aca-opplugin");
				}
				break;
			// Other modes have no process rule and pass.
			default:
				break;
		}
		return pass ? null : info;
	}

	/**
	 * Bills in status "C" are left alone; "import" bills get a full result refresh, and
	 * "subImport" bills get their elements and sub-item amounts refilled.
	 */
	private void relateData(ExtendedDataEntity dataEntity) {
		DynamicObject item = dataEntity.getDataEntity();
		String source = item.getString("source");
		String billStatus = item.getString("billstatus");
		if ("import".equals(source) && !"C".equals(billStatus)) {
			// 导入的单据重新引用核算结果数据
			relaCalcResultInfo(item);
		}
		if ("subImport".equals(source) && !"C".equals(billStatus)) {
			// 子项物料数据导入时，成本要素为空则按成本子要素重新取成本要素，并重算分项调整金额
			DynamicObjectCollection entryEntity = item.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isNotEmpty(entryEntity)) {
				for (DynamicObject entry : entryEntity) {
					long subElementId = entry.getLong("subelement.id");
					long elementId = entry.getLong("element.id");
					// A missing element is filled from a cad_elementdetail row for the
					// sub-element; if none is found, the entry stays unchanged.
					if (CadEmptyUtils.isEmpty(elementId)) {
						QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
						DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element",
								new QFilter[] { qfSubElement });
						if (dySubElement != null) {
							entry.set("element_id", dySubElement.getLong("element"));
						}
					}
					
					DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
					for (DynamicObject dyn : subentryentity) {
						String subitemJson = dyn.getString("subitemjson_tag");
						if (!StringUtils.isEmpty(subitemJson)) {
							// Sub-item amounts are recomputed from submatadjamt at the currency
							// precision and written back as JSON.
							List<WipAdjustSubItem> subitems = JSON.parseArray(subitemJson, WipAdjustSubItem.class);
							// 计算分项调整金额
							WipAdjustHelper.calcAdjustSubItemAmt(subitems, dyn.getBigDecimal("submatadjamt"),
									getCurrencyPrecision(item));
							dyn.set("subitemjson_tag", JSON.toJSONString(subitems));
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Uses 2 decimals when the bill has no currency.
	 */
	private int getCurrencyPrecision(DynamicObject item) {
		DynamicObject currency = item.getDynamicObject("currency");
		if (currency == null) {
			// 默认2位小数
			return 2;
		}
		return currency.getInt("amtprecision");
	}

	/**
	 * Loads ending figures for the cost object, sets wipqty, merges detail rows into entries and
	 * sub rows, then spreads each entry's adjustamt over its sub rows.
	 */
	private void relaCalcResultInfo(DynamicObject item) {
		Long costobjectId = item.getLong("costobject.id");
		Long costaccountId = item.getLong("costaccount.id");
		Long orgId = item.getLong("org.id");
		String adjustType = item.getString("adjusttype");
		Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap = CalcKeycolHelper
				.getWipAdjustKeyColFieldMap(orgId, costaccountId, false);

		Map<String, Object> map = WipAdjustHelper.getCostObjectRelInfo(costobjectId, item, adjustType,
				CostaccountHelper.getCostElementByCostAccount(costaccountId));
		// An empty map means no results, and the bill is left as it is.
		if (map.isEmpty()) {
			return;
		}

		boolean isEnd = "END".equalsIgnoreCase(adjustType);
		BigDecimal pdendqty = WipAdjustHelper.getOrZero(map.get("pdendqty"));
		BigDecimal endadjqty = WipAdjustHelper.getOrZero(map.get("endadjqty"));
		// For adjust type END the quantity is pdendqty alone; otherwise endadjqty is added. For
		// example, 10 and 2 give 10 for END and 12 for any other type.
		item.set("wipqty", isEnd ? pdendqty : pdendqty.add(endadjqty));
		if (map.get("detailInfo") != null) {
			List<Map<String, Object>> detailList = (List<Map<String, Object>>) map.get("detailInfo");
			Map<String, List<Map<String, Object>>> subMapInfo = (Map<String, List<Map<String, Object>>>) map
					.get("subMap");
			DynamicObjectCollection entryEntity = item.getDynamicObjectCollection("entryentity");
			Map<String, DynamicObject> subelementMap = Maps.newHashMapWithExpectedSize(10);
			for (DynamicObject dyn : entryEntity) {
				// Same "subelement@outsourcetype" key as in checkData, with null as "", so results
				// merge into existing entries; if two entries share a key, the later one wins.
				String keyStr = String.format("%s@%s", dyn.getLong("subelement.id"),
						dyn.getString("outsourcetype") == null ? ""
								: dyn.getString("outsourcetype"));
				subelementMap.put(keyStr, dyn);
			}
			for (Map<String, Object> detailMap : detailList) {
				String keyStr = String.format("%s@%s", detailMap.get("subelement"), detailMap.get("outsourcetype"));
				DynamicObject entry = null;
				if (subelementMap.containsKey(keyStr)) {
					entry = subelementMap.get(keyStr);
				} else {
					// Detail rows with no matching entry create a new entry with element and
					// sub-element from the result.
					entry = entryEntity.addNew();
					entry.set("element_id", detailMap.get("element"));
					entry.set("subelement_id", detailMap.get("subelement"));
				}
				BigDecimal pdendamount = WipAdjustHelper.getOrZero(detailMap.get("pdendamount"));
				BigDecimal endadjamt = WipAdjustHelper.getOrZero(detailMap.get("endadjamt"));
				BigDecimal wipamt = isEnd ? pdendamount : pdendamount.add(endadjamt);			
				entry.set("wipamt", wipamt);
				// Marks the entry as filled from results.
				entry.set("datatype", "sysImport");
				entry.set("outsourcetype", detailMap.get("outsourcetype"));
				// Entries whose key has no sub list keep their sub rows untouched.
				List<Map<String, Object>> subList = subMapInfo.get(keyStr);
				if (subList == null) {
					continue;
				}
				DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
				// Sub rows taken from the results before are found by material, version, aux property
				// and key, and updated; the others are appended. Manual rows are kept.
				Map<String, DynamicObject> sysSubMap = Maps.newHashMapWithExpectedSize(subEntrys.size());
				for (DynamicObject dyn : subEntrys) {
					if ("sysImport".equals(dyn.getString("subdatatype"))) {
						sysSubMap.put(String.format("%s@%s@%s@%s", dyn.getLong("submaterial.id"), dyn.getLong("version.id"),
								dyn.getLong("auxpty.id"), dyn.getLong("calckeycol.id")), dyn);
					}
				}
				for (Map<String, Object> subMap : subList) {
					// Removing from the map lets each existing sysImport row match at most once;
					// unmatched rows stay as they were.
					DynamicObject subEntry = sysSubMap.remove(String.format("%s@%s@%s@%s", subMap.get("submaterial"),
							subMap.get("submatversion"), subMap.get("subauxpty"), subMap.get("calckeycol")));
					if (subEntry == null) {
						subEntry = subEntrys.addNew();
					}
					subEntry.set("submaterial_id", subMap.get("submaterial"));
					subEntry.set("version_id", subMap.get("submatversion"));
					subEntry.set("auxpty_id", subMap.get("subauxpty"));
					subEntry.set("calckeycol_id", subMap.get("calckeycol"));
					// Copies key-column values: base-data properties are set by id with the "_id"
					// suffix, others are set directly.
					for (Map.Entry<String, Tuple2<String, IDataEntityProperty>> keyEntry : keycolFieldMap.entrySet()) {
						if (keyEntry.getValue().t2 instanceof BasedataProp) {
							subEntry.set(keyEntry.getValue().t1 + "_id", subMap.get(keyEntry.getKey()));
						} else {
							subEntry.set(keyEntry.getValue().t1, subMap.get(keyEntry.getKey()));
						}
					}
					BigDecimal subPdendqty = WipAdjustHelper.getOrZero(subMap.get("pdendqty"));
					BigDecimal subEndadjqty = WipAdjustHelper.getOrZero(subMap.get("endadjqty"));
					// Same END rule as for wipqty, applied per sub row.
					BigDecimal submatqty = isEnd ? subPdendqty : subPdendqty.add(subEndadjqty);
					
					subEntry.set("submatqty", submatqty);
					// The after-adjust quantity and amount start equal to the current values.
					subEntry.set("aftersubmatadjqty", submatqty);
					subEntry.set("subsubelement_id", subMap.get("subelement"));
					BigDecimal subPdendamount = WipAdjustHelper.getOrZero(subMap.get("pdendamount"));
					BigDecimal subEndadjamt = WipAdjustHelper.getOrZero(subMap.get("endadjamt"));
					
					BigDecimal submatamt = isEnd ? subPdendamount : subPdendamount.add(subEndadjamt);
					subEntry.set("submatamt", submatamt);
					subEntry.set("aftersubmatadjamt", submatamt);
					subEntry.set("baseunit_id", subMap.get("baseunit"));
					subEntry.set("subdatatype", "sysImport");
					
					// The sub-item JSON is replaced by the one from the results.
					subEntry.set("subitemjson_tag", subMap.get("subitemjson"));
				}
			}
			// 重新分摊成本子要素下子项物料调整金额
			for (DynamicObject entryObj : entryEntity) {
				// Entries with a null or zero adjustamt keep their sub rows' adjustment amounts.
				BigDecimal adjamt = entryObj.getBigDecimal("adjustamt");
				if (adjamt == null || adjamt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				DynamicObjectCollection subentryentity = entryObj.getDynamicObjectCollection("subentryentity");
				if(CadEmptyUtils.isEmpty(subentryentity)) {
					continue;
				}
				BigDecimal totalAmt = BigDecimal.ZERO;
				// Ends as the first row with the largest submatamt; on a tie the earlier row is
				// kept.
				DynamicObject maxDyn = null;
				// 取子项物料金额最大的一行，用于承接分摊尾差
				for (DynamicObject dyn : subentryentity) {
					BigDecimal subinamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal("submatamt"));
					totalAmt = totalAmt.add(subinamt);
					if (maxDyn == null) {
						maxDyn = dyn;
					} else {
						if (subinamt.compareTo(BigDecimalUtil.getOrZero(maxDyn.getBigDecimal("submatamt"))) > 0) {
							maxDyn = dyn;
						}
					}
				}
				Map<DynamicObject, BigDecimal> dynRatioMap = Maps.newHashMapWithExpectedSize(10);
				// A zero total gives each row 1/n at 10 decimals, e.g. 3 rows get 0.3333333333
				// each.
				if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
					// 进行平均分摊
					BigDecimal ratio = BigDecimal.ONE.divide(new BigDecimal(subentryentity.size()), 10, RoundingMode.HALF_UP);
					for (DynamicObject dyn : subentryentity) {
						dynRatioMap.put(dyn, ratio);
					}
				} else {
					// 比例分摊
					for (DynamicObject dyn : subentryentity) {
						BigDecimal subadjamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal("submatamt"));
						// Otherwise each ratio is submatamt divided by the total, at 10 decimals.
						dynRatioMap.put(dyn, subadjamt.divide(totalAmt, 10, RoundingMode.HALF_UP));
					}
				}
				BigDecimal diffAmt = adjamt;
				for (DynamicObject dyn : subentryentity) {
					BigDecimal ratio = dynRatioMap.get(dyn);
					if (ratio == null) {
						continue;
					}
					// Each share is rounded to the currency precision. With adjamt 100 and three
					// equal ratios, each row gets 33.33 and diffAmt ends at 0.01.
					BigDecimal subAdjAmt = adjamt.multiply(ratio).setScale(getCurrencyPrecision(item),
							RoundingMode.HALF_UP);
					dyn.set("submatadjamt", subAdjAmt);
					diffAmt = diffAmt.subtract(subAdjAmt);
				}
				// 将分摊到的差额补到最大的金额上
				if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxDyn != null) {
					// The rounding remainder goes to the largest row; in the example above it
					// becomes 33.34, so the rows again sum to 100.
					maxDyn.set("submatadjamt",
							maxDyn.getBigDecimal("submatadjamt").add(diffAmt));
				}
				
				// 调整分项
				for (DynamicObject dyn : subentryentity) {				
					String subitemJson = dyn.getString("subitemjson_tag");
					if (!StringUtils.isEmpty(subitemJson)) {
						// Sub items are recomputed after the final submatadjamt, remainder
						// included.
						List<WipAdjustSubItem> subitems = JSON.parseArray(subitemJson, WipAdjustSubItem.class);
						// 计算分项调整金额
						WipAdjustHelper.calcAdjustSubItemAmt(subitems, dyn.getBigDecimal("submatadjamt"),
								getCurrencyPrecision(item));
						dyn.set("subitemjson_tag", JSON.toJSONString(subitems));
					}
				}
			}
		}
	}
	
	/**
	 * Maps outsource type codes A to D to localized labels for the duplicate message; any other
	 * code gives an empty string.
	 */
	private String getOutSourceType(String outSourceType) {
		String type = "";
		switch (outSourceType) {
			case "A":
				type = ResManager.loadKDString("委外加工费", "WipAdjustBillSaveValidator_10", "macc-aca-opplugin");
				break;
			case "B":
				type = ResManager.loadKDString("委外费用", "WipAdjustBillSaveValidator_11", "macc-aca-opplugin");
				break;
			case "C":
				type = ResManager.loadKDString("制造费用", "WipAdjustBillSaveValidator_12", "macc-aca-opplugin");
				break;
			case "D":
				type = ResManager.loadKDString("物料", "WipAdjustBillSaveValidator_13", "macc-aca-opplugin");
				break;
			default:
				break;
		}
		return type;
	}
}
