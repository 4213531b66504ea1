/*
 * Rebuilds the element summary entry (subitementry) of a WIP adjustment bill on submit, then has
 * CalcKeycolHelper generate key columns for the bills it picks. onPreparePropertys names the
 * fields the other handlers read. beforeExecuteOperationTransaction looks up once per cost account
 * whether sub items are viewed, and for those bills calls updateSubItemEntry. updateSubItemEntry
 * sums amounts through addAdjAmt into a map keyed by element, sub-element and outsourcing type,
 * then writes one summary row per key. afterExecuteOperationTransaction groups bill ids by org and
 * cost account and passes each group to the helper.
 */
package kd.macc.aca.opplugin.wipadjust;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 在产品调整单保存时，汇总生成调整明细子分录，汇总以要素、要素明细来汇总
 */
public class WipAdjustBillSaveOpPlugin extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds the header, entry (entryentity), sub-entry (subentryentity) and summary entry
		// (subitementry) fields that the handlers below read or write to the properties loaded for
		// the operation.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billno");
		fieldKeys.add("adjusttype");
		fieldKeys.add("org");
		fieldKeys.add("manuorg");
		fieldKeys.add("costcenter");
		fieldKeys.add("costaccount");
		fieldKeys.add("period");
		fieldKeys.add("bookdate");
		fieldKeys.add("costobject");
		fieldKeys.add("wipqty");
		fieldKeys.add("adjustqty");
		fieldKeys.add("source");
		fieldKeys.add("billstatus");
		fieldKeys.add("pccostcenter");
		fieldKeys.add("processentryid");
		fieldKeys.add("processseq");
		fieldKeys.add("oprno");
		fieldKeys.add("entryentity");
		fieldKeys.add("entryentity.element");
		fieldKeys.add("entryentity.subelement");
		fieldKeys.add("entryentity.outsourcetype");
		fieldKeys.add("entryentity.wipamt");
		fieldKeys.add("entryentity.adjustamt");
		fieldKeys.add("entryentity.afteradjustamt");
		fieldKeys.add("entryentity.importtype");
		fieldKeys.add("entryentity.datatype");
		fieldKeys.add("subentryentity");
		fieldKeys.add("subentryentity.submaterial");
		fieldKeys.add("subentryentity.version");
		fieldKeys.add("subentryentity.auxpty");
		fieldKeys.add("subentryentity.calckeycol");
		fieldKeys.add("subentryentity.modelnum");
		fieldKeys.add("subentryentity.submatqty");
		fieldKeys.add("subentryentity.submatadjqty");
		fieldKeys.add("subentryentity.submatamt");
		fieldKeys.add("subentryentity.submatadjamt");
		fieldKeys.add("subentryentity.subdatatype");
		fieldKeys.add("subentryentity.subitemjson");
		fieldKeys.add("subentryentity.subitemjson_tag");
		fieldKeys.add("subitementry");
		fieldKeys.add("subitementry.sitemelement");
		fieldKeys.add("subitementry.sitemsubelement");
		fieldKeys.add("subitementry.sitemoutsourcetype");
		fieldKeys.add("subitementry.sitemwipamt");
		fieldKeys.add("subitementry.sitemadjamt");
		fieldKeys.add("subitementry.sitemafteradjamt");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		
		// Caches the helper's answer per cost account id, so bills in one batch that share a cost
		// account cause only one lookup.
		Map<Long, Boolean /*是否查看子项*/> costaccountMap = Maps.newHashMapWithExpectedSize(10);
		
		// Only submit rebuilds the summary entry; for any other operation key it is left as it
		// was.
		if (e.getOperationKey().equalsIgnoreCase("submit")) {
			for (DynamicObject dyn : dataEntities) {
				Long costaccountId = dyn.getLong("costaccount.id");

				if (!costaccountMap.containsKey(costaccountId)) {
					Boolean isViewSubItem = CostaccountHelper.getCostElementByCostAccount(costaccountId);
					costaccountMap.put(costaccountId, isViewSubItem);
				}
				Boolean isViewSubItem = costaccountMap.get(costaccountId);
				
				if (isViewSubItem) {
					updateSubItemEntry(dyn);
				}
			}
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Key columns are generated only after a submit; other operations return at once.
		if (!e.getOperationKey().equalsIgnoreCase("submit")) {
			return;
		}
		DynamicObject[] dyns = e.getDataEntities();
		// costaccountIdMap collects the ids of bills that need key columns, and
		// costaccountKeyColMap caches the key columns, both keyed by "org@costaccount".
		Map<String, List<Long>> costaccountIdMap = new HashMap<>(10);
		Map<String, Set<String>> costaccountKeyColMap = new HashMap<>(10);
		for (DynamicObject dyn : dyns) {
			Long orgId = dyn.getLong("org.id");
			Long costaccountId = dyn.getLong("costaccount.id");
			// For example, org 100 and cost account 200 give the key "100@200".
			String key = String.format("%s@%s", orgId, costaccountId);
			Set<String> calcKeys = costaccountKeyColMap.get(key);
			if (calcKeys == null) {
				calcKeys = CalcKeycolHelper.getCostaccountKeyCols(orgId, costaccountId, "aca");
				costaccountKeyColMap.put(key, calcKeys);
			}
			// When no key columns are configured for this org and cost account, the bill is
			// skipped entirely.
			if (CadEmptyUtils.isEmpty(calcKeys)) {
				continue;
			}
			DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
			for (DynamicObject subDyn : entryentity) {
				DynamicObjectCollection detailDyns = subDyn.getDynamicObjectCollection("subentryentity");
				if (detailDyns == null || detailDyns.isEmpty()) {
					continue;
				}
				// An entry qualifies when at least one of its sub-entry rows has a subdatatype
				// other than "sysImport"; entries whose rows are all sysImport add nothing.
				boolean isAdd = false;
				for (DynamicObject detailDyn : detailDyns) {
					if (!"sysImport".equals(detailDyn.getString("subdatatype"))) {
						isAdd = true;
						break;
					}
				}
				if (isAdd) {
					// The bill id is added once per qualifying entry, so a bill with two
					// qualifying entries appears twice in its group's list.
					costaccountIdMap.computeIfAbsent(key, t -> new ArrayList<>(10)).add(dyn.getLong("id"));
				}
			}
		}
		if (!costaccountIdMap.isEmpty()) {
			for (Map.Entry<String, List<Long>> entry : costaccountIdMap.entrySet()) {
				// Splits the grouping key back into org and cost account; this works because both
				// parts are numeric ids that contain no "@".
				String[] arr = entry.getKey().split("@");
				Long orgId = Long.valueOf(arr[0]);
				Long costaccountId = Long.valueOf(arr[1]);
				CalcKeycolHelper.wipAdjustGenKeycol(orgId, costaccountId, entry.getValue(), costaccountKeyColMap.get(entry.getKey()));
			}
		}
	}
	
	/*
	 *  更新要素-要素明细分录
	 */
	private void updateSubItemEntry(DynamicObject dyn) {
		// Maps "element@subelement@outsourcetype" to a two-slot array holding the summed WIP
		// amount and the summed adjustment amount.
		Map<String, BigDecimal[] /*原明细金额、调整明细金额*/> elementAdjItemMap = Maps.newHashMapWithExpectedSize(10);

		DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryentity) {
			Long elementId = entry.getLong("element.id");
			Long subElementId = entry.getLong("subelement.id");
			String outsourcetype = entry.getString("outsourcetype");
			
			DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
			// Entries with sub-entry rows are summed row by row; entries without them fall to the
			// else branch and use their own wipamt and adjustamt.
			if (subentryentity != null && !subentryentity.isEmpty()) {
				for (DynamicObject subentry : subentryentity) {
					String json = subentry.getString("subitemjson_tag");
					// 解析子项json字符串
					List<WipAdjustSubItem> subItems = null;
					if (!StringUtils.isEmpty(json)) {
						subItems = JSON.parseArray(json, WipAdjustSubItem.class);
					}
					// A row with no JSON, or JSON that parses to an empty list, contributes its
					// own submatamt and submatadjamt under the entry's element and sub-element.
					if (CadEmptyUtils.isEmpty(subItems)) {
						// 材料要素对应明细
						String key = String.format("%s@%s@%s", elementId, subElementId, outsourcetype);
						BigDecimal wipAmt = BigDecimalUtil.getOrZero(subentry.getBigDecimal("submatamt"));
						BigDecimal adjAmt = BigDecimalUtil.getOrZero(subentry.getBigDecimal("submatadjamt"));
						// 累加金额
						addAdjAmt(key, wipAmt, adjAmt, elementAdjItemMap);
					} else {
						// 多维度材料要素子分录，按子项的要素、要素明细累加金额
						for (WipAdjustSubItem subitem : subItems) {
							// Each parsed sub item is summed under its own element and
							// sub-element, but with the outsourcing type of the enclosing entry.
							String key = String.format("%s@%s@%s", subitem.getSelement(), subitem.getSsubelement(),
									outsourcetype);
							addAdjAmt(key, subitem.getSwipamt(), subitem.getSadjustamt(), elementAdjItemMap);
						}
					}
				}
			} else {
				// 非材料要素对应明细
				String key = String.format("%s@%s@%s", elementId, subElementId, outsourcetype);
				BigDecimal wipAmt = BigDecimalUtil.getOrZero(entry.getBigDecimal("wipamt"));
				BigDecimal adjAmt = BigDecimalUtil.getOrZero(entry.getBigDecimal("adjustamt"));
				// 累加金额
				addAdjAmt(key, wipAmt, adjAmt, elementAdjItemMap);
			}
		}
		
		DynamicObjectCollection subitementry = dyn.getDynamicObjectCollection("subitementry");
		// Existing rows are removed first, so each submit rebuilds the summary from scratch and no
		// key from an earlier submit survives.
		if (!subitementry.isEmpty()) {
			subitementry.clear();
		}
		// The rows follow the iteration order of a HashMap, so their order in subitementry is not
		// fixed.
		for (Map.Entry<String, BigDecimal[]> entry : elementAdjItemMap.entrySet()) {
			String[] keys = entry.getKey().split("@");
			DynamicObject subitem = subitementry.addNew();
			subitem.set("sitemelement_id", Long.valueOf(keys[0]));
			subitem.set("sitemsubelement_id", Long.valueOf(keys[1]));
			String type = null;
			// For example, the key "1@2@null" becomes element 1, sub-element 2 and outsourcing
			// type "".
			if (keys.length >= 3 && !"null".equals(keys[2])) {
				type = keys[2];
			} else {
				type = "";
			}
			subitem.set("sitemoutsourcetype", type);
			subitem.set("sitemwipamt", entry.getValue()[0]);
			subitem.set("sitemadjamt", entry.getValue()[1]);
			// The after-adjustment amount is WIP plus adjustment, for example 100 + (-30) = 70.
			subitem.set("sitemafteradjamt", entry.getValue()[0].add(entry.getValue()[1]));
		}
	}
	
	/**
	 * Null amounts count as zero, and a new key starts at [0, 0]. For example, calls with (100,
	 * 10) and then (50, -5) under one key leave [150, 5].
	 */
	private void addAdjAmt(String key, BigDecimal wipAmt, BigDecimal adjAmt, Map<String, BigDecimal[]> elementAdjItemMap) {
		if (wipAmt == null) {
			wipAmt = BigDecimal.ZERO;
		}
		if (adjAmt == null) {
			adjAmt = BigDecimal.ZERO;
		}
		
		BigDecimal[] arr = null;
		if (elementAdjItemMap.containsKey(key)) {
			arr = elementAdjItemMap.get(key);
		} else {
			arr = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO};
		}

		arr[0] = arr[0].add(wipAmt);
		arr[1] = arr[1].add(adjAmt);
		elementAdjItemMap.put(key, arr);
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Both validators are registered here; the uniqueness validator returns at once unless the
		// operation option marks a scheme import.
		e.addValidator(new WipAdjustBillSaveUniqueValidator());
		e.addValidator(new WipAdjustBillSaveValidator());
	}
}
