/*
 * Rejects bills in a scheme import whose cost center and cost object already have a WIP adjustment
 * bill in the current period. It reads org, cost account and adjustment type from the first entity
 * and queries aca_wipadjustbill for matching bills. It builds a key per existing bill and a key of
 * the same shape per submitted bill, then adds an error for each submitted key already present.
 * The key shape and the message depend on the cost account's process cost mode.
 */
package kd.macc.aca.opplugin.wipadjust;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在产品调整添加前置校验
 */
public class WipAdjustBillSaveUniqueValidator extends AbstractValidator {

	@Override
	public void validate() {
		OperateOption option = this.getOption();
		// The check applies only when the option has the variable "schemeImport" with the value
		// "schemeImport"; in any other case every entity passes.
		if (option == null || !option.getVariables().containsKey("schemeImport")
				|| !"schemeImport".equals(option.getVariableValue("schemeImport"))) {
			return;
		}
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		Long orgId = 0L;
		Long costAccountId = 0L;
		String adjustType = "";
		
		// Org, cost account and adjustment type come only from the first entity, and every entity
		// is checked against this one query. With no entities all three stay at 0, 0 and "".
		if (!CadEmptyUtils.isEmpty(dataEntities)) {
			DynamicObject dataEntity = dataEntities[0].getDataEntity();
			adjustType = dataEntity.getString("adjusttype");
			orgId = dataEntity.getLong("org.id");
			costAccountId = dataEntity.getLong("costaccount.id");
		}

		// 获取当前会计期间
		DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		
		// When the cost account has no current period, 0 is used as the period id in the filter.
		Long periodId = currentPeriod == null ? 0L : currentPeriod.getLong("id");
		
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("costaccount", "=", costAccountId));
		filter.and(new QFilter("period", "=", periodId));
		filter.and(new QFilter("adjusttype", "=", adjustType));
		
		// 查询当前期间的在产品调整单
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("aca_wipadjustbill",
				"costcenter,costobject,pccostcenter,processentryid,processseq,oprno", new QFilter[] { filter });
		// With no existing bills for this org, cost account, period and type, nothing can collide,
		// so the method returns.
		if (CadEmptyUtils.isEmpty(dynamicObjects)) {
			return;
		}

		ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(costAccountId);
		// 查询的调整单集合
		Set<String> existAdjustBills = new HashSet<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			// By default the key is "costcenter@costobject". Process mode appends the process
			// entry id and cost-center mode appends the process cost center, for example
			// "11@22@33".
			String key = dynamicObject.getString("costcenter") + "@" + dynamicObject.getString("costobject");
			if (ProcessCostModeEnum.process.equals(processCostType)) {
				key = dynamicObject.getString("costcenter") + "@" + dynamicObject.getString("costobject") + "@"
						+ dynamicObject.getString("processentryid");
			} else if (ProcessCostModeEnum.costcenter.equals(processCostType)) {
				key = dynamicObject.getString("costcenter") + "@" + dynamicObject.getString("costobject") + "@"
						+ dynamicObject.getString("pccostcenter");
			}
			existAdjustBills.add(key);
		}
		// The message matches the key shape: two placeholders by default, four in process mode
		// (adding sequence and operation numbers) and three in cost-center mode.
		String error = ResManager.loadKDString("当期已存在成本中心“%1$s”、成本核算对象“%2$s”的在产品调整单。",
				"WipAdjustBillSaveUniqueValidator_0", "macc-aca-opplugin", new Object[] {});
		if (ProcessCostModeEnum.process.equals(processCostType)) {
			error = ResManager.loadKDString(
					"当期已存在成本中心“%1$s”、成本核算对象“%2$s”、序列号“%3$s”、工序号“%4$s”的在产品调整单。", "WipAdjustBillSaveUniqueValidator_1",
					"macc-aca-opplugin", new Object[] {});
		} else if (ProcessCostModeEnum.costcenter.equals(processCostType)) {
			error = ResManager.loadKDString("当期已存在成本中心“%1$s”、成本核算对象“%2$s”、工序成本中心“%3$s”的在产品调整单。",
					"WipAdjustBillSaveUniqueValidator_2", "macc-aca-opplugin", new Object[] {});
		}

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject item = dataEntity.getDataEntity();
			if (item != null) {
				// pccostcenter may be loaded as a DynamicObject or as a Long id; any other value,
				// including null, leaves it at 0.
				Long pccostcenter = 0L;
				if (item.get("pccostcenter") instanceof DynamicObject) {
					pccostcenter = ((DynamicObject) item.get("pccostcenter")).getLong("id");
				} else if (item.get("pccostcenter") instanceof Long) {
					pccostcenter = item.getLong("pccostcenter");
				}
				Long processentryid = 0L;
				if (item.get("processentryid") instanceof DynamicObject) {
					processentryid = ((DynamicObject) item.get("processentryid")).getLong("id");
				} else if (item.get("processentryid") instanceof Long) {
					processentryid = item.getLong("processentryid");
				}

				// Uses the same shape and the same mode branches as the stored keys, so a
				// submitted bill matches only an existing bill with the same cost center, cost
				// object and mode-specific third part.
				String key = item.getString("costcenter.id") + "@" + item.getString("costobject.id");
				if (ProcessCostModeEnum.process.equals(processCostType)) {
					key = item.getString("costcenter.id") + "@" + item.getString("costobject.id") + "@" + processentryid;
				} else if (ProcessCostModeEnum.costcenter.equals(processCostType)) {
					key = item.getString("costcenter.id") + "@" + item.getString("costobject.id") + "@" + pccostcenter;
				}
				if (existAdjustBills.contains(key)) {
					if (ProcessCostModeEnum.process.equals(processCostType)) {
						addErrorMessage(dataEntity,
								String.format(error, item.getString("costcenter.number"),
										item.getString("costobject.billno"), item.getString("processseq"),
										item.getString("oprno")));
					}else if (ProcessCostModeEnum.costcenter.equals(processCostType)) {
						addErrorMessage(dataEntity,
								String.format(error, item.getString("costcenter.number"),
										item.getString("costobject.billno"), item.getString("pccostcenter.number")));
					} else {
						addErrorMessage(dataEntity,
								String.format(error, item.getString("costcenter.number"),
										item.getString("costobject.billno")));
					}
				}
			}
		}
	}
}
