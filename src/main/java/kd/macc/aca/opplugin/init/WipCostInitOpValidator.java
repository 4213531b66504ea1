/*
 * Rejects the save of WIP opening-cost bills. validate passes each bill to checkHeader and then to
 * checkEntries, and both add their messages to that bill instead of stopping, so one save reports
 * every empty header field and every bad or repeated cost line at once. Row numbers in the
 * messages count cost lines from 1.
 */
package kd.macc.aca.opplugin.init;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 在制成本期初-保存校验: header org, cost account, cost centre and cost object filled; every cost
 * line has a sub-element, a material sub-element line names its sub material, and no two lines
 * share sub-element, outsource type, sub material, version and aux property.
 */
public class WipCostInitOpValidator extends AbstractValidator {

    // 成本子要素属性：物料
    private static final String SUBELEMENT_TYPE_MATERIAL = "001";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            this.checkHeader(dataEntity, bill);
            // Entry checks run even when the header has errors, so a bill with an empty org still
            // gets its line messages.
            this.checkEntries(dataEntity, bill);
        }
    }

    private void checkHeader(ExtendedDataEntity dataEntity, DynamicObject bill) {
        // An empty reference reads as 0 from getLong, so each blank field of the four gives its
        // own message.
        if (bill.getLong("org") == 0L) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("核算组织不能为空。",
                    "WipCostInitOpValidator_0", "macc-aca-opplugin", new Object[0]));
        }
        if (bill.getLong("costaccount") == 0L) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("成本账簿不能为空。",
                    "WipCostInitOpValidator_1", "macc-aca-opplugin", new Object[0]));
        }
        if (bill.getLong("costcenter") == 0L) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("成本中心不能为空。",
                    "WipCostInitOpValidator_2", "macc-aca-opplugin", new Object[0]));
        }
        if (bill.getLong("costobject") == 0L) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("成本核算对象不能为空。",
                    "WipCostInitOpValidator_3", "macc-aca-opplugin", new Object[0]));
        }
    }

    private void checkEntries(ExtendedDataEntity dataEntity, DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // 维度 => 首次出现的行号
        Map<String, Integer> rowKeys = new HashMap<>(entries.size());
        int index = 0;
        for (DynamicObject entry : entries) {
            index++;
            DynamicObject subelement = entry.getDynamicObject("subelement");
            if (subelement == null) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本信息第%s行成本子要素不能为空。",
                        "WipCostInitOpValidator_4", "macc-aca-opplugin", new Object[0]), index));
                // A line without a sub-element is left out of the duplicate check, because its key
                // needs the sub-element id, so it can match no other line.
                continue;
            }
            long submaterialId = entry.getLong("submateriel");
            // Only sub-elements of the material type require a sub material; for other types
            // submaterial may stay 0 and goes into the key as 0.
            if (SUBELEMENT_TYPE_MATERIAL.equals(subelement.getString("type")) && submaterialId == 0L) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "成本信息第%1$s行成本子要素“%2$s”属性为物料，子项物料不能为空。", "WipCostInitOpValidator_5",
                        "macc-aca-opplugin", new Object[0]), index, subelement.getString("name")));
            }
            // 空的委外成本类型按空白处理，空的物料、版本、辅助属性为0
            String outsourcetype = entry.getString("outsourcetype") == null ? "" : entry.getString("outsourcetype").trim();
            // Sub-element 7 with a null outsource type, material 101 and no version or aux
            // property gives "7@@101@0@0"; a null and a blank outsource type give the same key.
            String key = String.format("%s@%s@%s@%s@%s", subelement.getLong("id"), outsourcetype, submaterialId,
                    entry.getLong("submatversion"), entry.getLong("subauxpty"));
            Integer first = rowKeys.putIfAbsent(key, index);
            if (first != null) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "成本信息第%1$s行与第%2$s行的成本子要素、委外成本类型、子项物料、版本、辅助属性重复。",
                        "WipCostInitOpValidator_6", "macc-aca-opplugin", new Object[0]), index, first));
            }
        }
    }
}
