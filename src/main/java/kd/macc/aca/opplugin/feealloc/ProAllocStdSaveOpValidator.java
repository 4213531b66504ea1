/*
 * Validates allocation-standard entries before a save, except for unaudit or when the option holds
 * "unauditsave". validate() works out once per cost account whether process costing is on and
 * passes that flag to validateOp() for each bill. validateOp() rejects rows whose dimension key,
 * built by getAllocDim(), repeats an earlier row. It also rejects combinations of cost driver and
 * calculation method the flag forbids, and checks that "4" on product sub-entries is either on
 * every type "001" sub-element of the org or on none. Row-specific messages are added as found,
 * while the account-level messages are collected in a set and added once per bill.
 */
package kd.macc.aca.opplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.SubElementHelper;

import org.apache.commons.lang3.StringUtils;

public class ProAllocStdSaveOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		String operationName = this.getOperateKey();
        // Unaudit flows skip validation entirely, so bills saved while being unaudited are not
        // blocked by these rules.
        if(!"unaudit".equals(operationName) && !this.getOption().containsVariable("unauditsave")) {
            // Caches the process-costing flag per cost account id, so ProcessCostHelper is queried
            // once for each distinct account even when many bills share it.
            Map<Long, Boolean> costaccountProcessMap = new HashMap<>(10);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Long costaccountId = dataEntity.getDataEntity().getLong("costaccount.id");
                Boolean isProcess = costaccountProcessMap.get(costaccountId);
                if (isProcess == null) {
                    isProcess = ProcessCostHelper.processCostCalc(costaccountId);
                    costaccountProcessMap.put(costaccountId, isProcess);
                }
                this.validateOp(dataEntity, isProcess);
            }
        }
	}

	private void validateOp(ExtendedDataEntity exDataEntity, boolean isProcess) {
        // All type "001" sub-elements of the bill's org; compared later against the sub-elements
        // marked "4" in each entry.
        Set<Long> allMatSubElements = SubElementHelper.getSubelementIdsByOrgId(exDataEntity.getDataEntity().getLong("org.id"), "001");
        DynamicObject dataEntity = exDataEntity.getDataEntity();
        DynamicObjectCollection allocEntry = dataEntity.getDynamicObjectCollection("allocentry");
        // A set, so the process-costing messages appear once per bill even if many rows or
        // sub-entries trigger them.
        Set<String> errorMsgs = new HashSet<String>(10);
        // One-based row number used in messages; it is incremented before any check so skipped
        // rows still count.
        int index = 0;
	    Set<String> allocDims = Sets.newHashSetWithExpectedSize(10);
	    String processsettings = dataEntity.getString("processsettings");
		for (DynamicObject allocItem : allocEntry) {
		    index++;
		    // add() returns false when the key already exists, e.g. two rows both yielding "100@"
		    // report the second row's number and skip its other checks.
		    if (!allocDims.add(this.getAllocDim(allocItem, isProcess, processsettings))) {
                this.addErrorMessage(exDataEntity,
                        String.format(
                                ResManager.loadKDString("第%s行出现重复设置分配标准。", "ProAllocStdSaveOpValidator_2",
                                        "macc-aca-opplugin", new Object[0]),
                                index));
		        continue;
            }
		    String costdriver = allocItem.getString("costdriver");
		    String calmethod = allocItem.getString("calmethod");
		    // With process costing on, cost driver "6" plus method "1" is refused, which the
		    // message names a fixed value. The row's sub-entries are then not checked.
		    if (isProcess && "6".equals(costdriver) && "1".equals(calmethod)) {
		        errorMsgs.add(ResManager.loadKDString("成本账簿开启工序成本时，不能设置计算方式“固定值”。",
                    "ProAllocStdSaveOpValidator_3", "macc-aca-opplugin", new Object[0]));
		        continue;
            }
		    DynamicObjectCollection productSubEntry = allocItem.getDynamicObjectCollection("productsubentry");
		    Set<Long> subElementIdSet = Sets.newHashSetWithExpectedSize(8);
		    for (DynamicObject dynamicObject : productSubEntry) {
		        String costDriverDetail = dynamicObject.getString("costdriverdetail");

                // 在产成本按材料盘点计算时，成本子要素属性须为物料
                if ("4".equals(costDriverDetail)) {
                    Long subElementId = dynamicObject.getLong("subelement.id");
                    String type = dynamicObject.getString("subelement.type");
                    // Only type "001" sub-elements may carry "4"; these ids are collected for the
                    // completeness check below.
                    if (type.equals("001")) {
                        subElementIdSet.add(subElementId);
                    } else {
                        this.addErrorMessage(exDataEntity,
                                ResManager.loadKDString("成本子要素属性不等于物料的，不能设置“在产成本按材料盘点计算”。",
                                        "ProAllocStdSaveOpValidator_0", "macc-aca-opplugin", new Object[0]));
                    }
                }

                // 成本账簿启用工序成本
                if (isProcess) {
                    if ("4".equals(costDriverDetail)) {
                        errorMsgs.add(ResManager.loadKDString("成本账簿开启工序成本时，不能设置“在产成本按材料盘点计算”。",
                                "ProAllocStdSaveOpValidator_4", "macc-aca-opplugin", new Object[0]));
                        // Skips the "5" test for this sub-entry; the type check above has already
                        // run, so a "4" entry can yield both messages.
                        continue;
                    } else if ("5".equals(costDriverDetail)) {
                        errorMsgs.add(ResManager.loadKDString("成本账簿开启工序成本时，不能设置“完工成本按成本BOM计算”。",
                                "ProAllocStdSaveOpValidator_5", "macc-aca-opplugin", new Object[0]));
                    }
                }
            }
		    // Runs only when this row marked at least one sub-element with "4".
		    if (!subElementIdSet.isEmpty()) {
		        // Org sub-elements of type "001" not marked in this row, e.g. org {1,2,3} and
		        // marked {1,2} leaves {3} and raises the error.
		        Set<Long> diff = Sets.difference(allMatSubElements, subElementIdSet);
		        if (!diff.isEmpty()) {
                    this.addErrorMessage(exDataEntity,
                            ResManager.loadKDString(
                                    "保存失败：存在属性为“物料”的“成本子要素”未统一设置“在产成本按材料盘点计算”。",
                                    "ProAllocStdSaveOpValidator_1", "macc-aca-opplugin", new Object[0]));
                }
            }
        }
		// Adds the collected messages after all rows are processed, so each appears once.
		if (!errorMsgs.isEmpty()) {
            for (String msg : errorMsgs) {
                this.addErrorMessage(exDataEntity, msg);
            }
        }
	}

	/**
	 * 获取分配维度字符串
	 * @param allocItem 分配标准分录
	 * @return 分配维度串
	 */
    private String getAllocDim(DynamicObject allocItem, boolean isProcess, String processsettings) {
		// 成本中心
		DynamicObject costcenterDyn = allocItem.getDynamicObject("costcenter");
		StringBuilder costcenterStr = new StringBuilder();
		costcenterStr.append(this.getDynamicStr(costcenterDyn)).append("@");
        // The second segment is added only under process costing with a non-blank setting, and
        // only for the three recognised values. Example: cost center 100 with OPROPERATION and no
        // operation gives "100@0@".
        if (isProcess && !StringUtils.isBlank(processsettings)) {
            if ("OPROPERATION".equals(processsettings)) {
                DynamicObject oproperationDyn = allocItem.getDynamicObject("oproperation");
                costcenterStr.append(this.getDynamicStr(oproperationDyn)).append("@");
            } else if ("WORKSTATION".equals(processsettings)) {
                DynamicObject workstationDyn = allocItem.getDynamicObject("workstation");
                costcenterStr.append(this.getDynamicStr(workstationDyn)).append("@");
            } else if ("OPRDESCRIPTION".equals(processsettings)) {
                String oprdescription = allocItem.getString("oprdescription");
                // This appends the text value directly rather than an id, so two rows differing
                // only in description give distinct keys.
                costcenterStr.append(oprdescription).append("@");
            }
        }
		return costcenterStr.toString();
	}

    /**
     * Falls back to "0" for an empty reference, so rows missing the object still produce a
     * comparable key.
     */
    private String getDynamicStr(DynamicObject dyn) {
	    if (dyn != null) {
	        return String.valueOf(dyn.getLong("id"));
        }
        return "0";
    }
}
