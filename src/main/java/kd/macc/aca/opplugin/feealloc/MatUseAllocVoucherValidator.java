/*
 * Blocks an operation on material-consumption bills (the messages refer to unaudit) when documents
 * built from their entry rows already carry vouchers. Entry ids are first grouped by cost account,
 * with each id mapped back to its bill. For each cost account, two queries run. One checks
 * cad_costcenteralloc rows by source entry id. The other checks aca_matalloc rows in that
 * account's current period by merge-source id. Both are limited to appnum "aca", a non-blank
 * voucher number and the same cost account. Each hit adds an error naming the cost account and
 * material numbers to the bill that owns the entry.
 */
package kd.macc.aca.opplugin.feealloc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatUseAllocVoucherValidator extends AbstractValidator {

    @Override
    public void validate() {

        // With no data entities there is nothing to check.
        if (this.dataEntities == null) {
            return;
        }

        // 成本账簿 -- 成本中心间材料分配单
        Map<Long, Map<Long, ExtendedDataEntity>> map = new HashMap<>(this.dataEntities.length);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long costAccountId = CostCenterAllocHelper.getLongValue(dynamicObject, "costaccount");

            // Collects this bill's entry row ids; a bill with no entry rows is skipped entirely.
            List<Long> entryIds = dynamicObject.getDynamicObjectCollection("entryentity").stream()
                .map(data -> CostCenterAllocHelper.getLongValue(data, "id")).collect(Collectors.toList());
            if (CadEmptyUtils.isEmpty(entryIds)) {
                continue;
            }

            // Creates the inner map on first use for each cost account. Entry id then maps to its
            // bill, which lets query rows be traced back to the bill.
            Map<Long, ExtendedDataEntity> curMap = map.computeIfAbsent(costAccountId,
                k -> new HashMap<>(this.dataEntities.length));

            for (Long entryId : entryIds) {
                curMap.put(entryId, dataEntity);
            }

        }

        // 所有的数据
        for (Map.Entry<Long, Map<Long, ExtendedDataEntity>> costAccountMap : map.entrySet()) {
            Long costAccountId = costAccountMap.getKey();
            Map<Long, ExtendedDataEntity> value = costAccountMap.getValue();

            QFilter idFilter = new QFilter("srcbillentryentity.srcbillentryid", "in", value.keySet());
            QFilter appFilter = new QFilter("appnum", "=", "aca");
            // Excludes voucher numbers equal to a single space or to "", so only bills with a real
            // voucher number match.
            QFilter voucherFilter = new QFilter("vouchernum", "not in", new String[] {" ", ""});
            QFilter costAccountFilter = new QFilter("costaccount", "=", costAccountId);

            DynamicObjectCollection collection =
                QueryServiceHelper.query("cad_costcenteralloc",
                    "srcbillentryentity.srcbillentryid entryid, costaccount.number costaccountnumber, material.number materialnumber",
                    new QFilter[] {idFilter, voucherFilter, costAccountFilter, appFilter});
            for (DynamicObject dynamicObject : collection) {
                // The entryid alias set in the select string is used to find the bill that owns
                // the matched entry.
                ExtendedDataEntity entity = value.get(dynamicObject.getLong("entryid"));
                if (entity != null) {
                    addErrorMessage(entity, String.format(
                        ResManager.loadKDString("不能反审核，成本账簿“%1$s”下，物料“%2$s”对应成本中心间材料分配单已生成凭证。",
                            "MatUseCollectUnAuditOpPlugin_0", "macc-aca-opplugin", new Object[0]),
                        dynamicObject.getString("costaccountnumber"), dynamicObject.getString("materialnumber")));
                }
            }

            // The id filter is rebuilt for the second query, matching merge-source ids against the
            // same entry ids.
            idFilter = new QFilter("srcmergeentry.srcmermatcollid", "in", value.keySet());
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            // With no current period the filter uses 0, so only aca_matalloc rows whose period id
            // is 0 could match.
            Long periodId = currentPeriod != null ? currentPeriod.getLong("id") : 0L;
            idFilter.and(new QFilter("period", "=", periodId));
            collection = QueryServiceHelper.query("aca_matalloc",
                "srcmergeentry.srcmermatcollid entryid, costaccount.number costaccountnumber, material.number materialnumber",
                new QFilter[] {idFilter, voucherFilter, costAccountFilter, appFilter});

            for (DynamicObject dynamicObject : collection) {
                ExtendedDataEntity entity = value.get(dynamicObject.getLong("entryid"));
                if (entity != null) {
                    addErrorMessage(entity, String.format(
                        ResManager.loadKDString("不能反审核，成本账簿“%1$s”下，物料“%2$s”对应材料耗用分配单已生成凭证。",
                            "MatUseCollectUnAuditOpPlugin_1", "macc-aca-opplugin", new Object[0]),
                        dynamicObject.getString("costaccountnumber"), dynamicObject.getString("materialnumber")));
                }
            }

        }

    }
}
