/*
 * Checks each material quota cost price record before saving. Org, cost account and material are
 * required, and there must be at least one entry row. Each row needs a cost sub-element; a row
 * with sub-item lines needs a sub-element of type "001", and its price must equal the sum of its
 * item prices. The header amount must equal the sum of the row prices, must not be negative, and
 * may have at most 13 integer digits. Errors are collected rather than stopping at the first one.
 */
package kd.macc.aca.opplugin.basedata;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *  macc-aca-opplugin
 *   物料定额成本
 */
public class ProductExtraPriceOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Each entity is checked on its own, and every failed rule adds a separate message to that
        // entity.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            this.validateSave(dataEntity);
        }
    }

    private void validateSave(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        DynamicObject org = item.getDynamicObject("org");
        if (org == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择核算组织。", "ProductExtraPriceOpValidator_0", "macc-aca-opplugin", new Object[0]));
        }
        DynamicObject costAccount = item.getDynamicObject("costaccount");
        if (costAccount == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择成本账簿。", "ProductExtraPriceOpValidator_1", "macc-aca-opplugin", new Object[0]));
        }
        DynamicObject material = item.getDynamicObject("material");
        if (material == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择物料编码", "ProductExtraPriceOpValidator_14", "macc-aca-opplugin", new Object[0]));
        }
        DynamicObjectCollection entryTable = item.getDynamicObjectCollection("entryentity");
        // Without entry rows, only this error is added and all row and amount checks are skipped.
        if (entryTable == null || entryTable.size() == 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请最少录入一条分录信息。", "ProductExtraPriceOpValidator_5", "macc-aca-opplugin", new Object[0]));
        } else {
            BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; i < entryTable.size(); i++) {
                //校验分录成本要素
                DynamicObject row = entryTable.get(i);
                DynamicObject subElement = row.getDynamicObject("subelement");
                if (subElement == null) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("请录入分录第%s行成本子要素。",
                                    "ProductExtraPriceOpValidator_12", "macc-aca-opplugin",
                                    new Object[0]),
                            String.valueOf(i + 1)));
                }
                BigDecimal price = row.getBigDecimal("price");
                // Running sum of the row prices, compared with the header amount after the loop.
                total = total.add(price);
                //获取分项子要素行
                DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
                //若分录成本要素录入了分项子要素
                if (!subentryentity.isEmpty()) {
                    // The type check runs only when a sub-element is filled; a missing one is
                    // already reported above.
                    if (subElement != null && !"001".equals(subElement.getString("type"))) {
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("分录第%s行成本子要素不是物料类型，不能录入分项子要素信息。",
                                        "ProductExtraPriceOpValidator_15", "macc-aca-opplugin",
                                        new Object[0]),
                                String.valueOf(i + 1)));
                    }
                    BigDecimal itemSumAmt = BigDecimal.ZERO;
                    //循环遍历分项子要素行，计算单价之和（空值按0计）
                    for (DynamicObject itemDyn : subentryentity) {
                        BigDecimal itemAmt = itemDyn.getBigDecimal("itemprice");
                        if (itemAmt == null) {
                            itemAmt = BigDecimal.ZERO;
                        }
                        // Null item prices count as zero, so a sub-item line without a price still
                        // takes part in the sum.
                        itemSumAmt = itemSumAmt.add(itemAmt);
                    }
                    // 直接调用compareTo方法进行数值大小比较，只判断值相等
                    if (price.compareTo(itemSumAmt) != 0) {
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("分录第%s行成本子要素定额单价不等于分项子要素单价之和。",
                                        "ProductExtraPriceOpValidator_16", "macc-aca-opplugin",
                                        new Object[0]),
                                String.valueOf(i + 1)));
                    }
                }
            }
            BigDecimal amount = item.getBigDecimal("amount");
            // Example: rows priced 5 and 7.5 give a total of 12.5, which matches an amount of
            // 12.50.
            if (total.compareTo(amount) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("定额成本计算错误。", "ProductExtraPriceOpValidator_8", "macc-aca-opplugin", new Object[0]));
            }
            // Only negative amounts are rejected here; an amount of zero passes.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("定额成本必须大于0。", "ProductExtraPriceOpValidator_17", "macc-aca-opplugin", new Object[0]));
            }
            String amountStr = amount.toString();
            String[] amountInfos = amountStr.split("\\.");
            // Counts the digits before the decimal point: 12345678901234.5 has 14, so it is
            // reported as out of range.
            if (amountInfos.length > 0 && amountInfos[0].length() > 13) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“定额成本”已超过可存储的数据范围，请调整子要素单价信息。", "ProductExtraPriceOpValidator_9", "macc-aca-opplugin", new Object[0]));
            }
        }
    }
}
