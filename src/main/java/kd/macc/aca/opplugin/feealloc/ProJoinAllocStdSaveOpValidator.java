/*
 * Validates each "allocentry" row of the bills being saved. Rows are keyed by cost center id; a
 * repeat is reported with both its own row and the row that first used the key. In each row's
 * "productsubentry", a repeated sub-element is rejected. On its first occurrence, a type "001"
 * sub-element with "calmethoddetail" of "1" is also rejected.
 */
package kd.macc.aca.opplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProJoinAllocStdSaveOpValidator extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validateOp(dataEntity);
        }
    }

    private void validateOp(ExtendedDataEntity exDataEntity) {
        DynamicObject dataEntity = exDataEntity.getDataEntity();
        DynamicObjectCollection allocEntry = dataEntity.getDynamicObjectCollection("allocentry");
        int index = 0;
        // Maps each cost-center key to the first row that used it; later duplicates never
        // overwrite it.
        Map<String, Integer> existCostCenter = new HashMap<>(allocEntry.size());
        for (DynamicObject allocItem : allocEntry) {
            ++index;
            String costcenterKey = this.getAllocDim(allocItem);
            if (existCostCenter.containsKey(costcenterKey)) {
                // Example: rows 1 and 3 both give "100@", so row 3 reports a conflict with row 1.
                this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("分配标准第%1$s行成本中心在第%2$s行已经配置过，不允许重复配置。", "ProJoinAllocStdSaveOpValidator_0", "macc-aca-opplugin", new Object[0]), index, existCostCenter.get(costcenterKey)));
            } else {
                existCostCenter.put(costcenterKey, index);
            }

            DynamicObjectCollection productSubEntry = allocItem.getDynamicObjectCollection("productsubentry");
            // Reset per row, so the same sub-element may appear in different rows but not twice
            // within one.
            Set<Long> subElementIdSet = Sets.newHashSetWithExpectedSize(8);
            for (DynamicObject dynamicObject : productSubEntry) {
                String calmethoddetail = dynamicObject.getString("calmethoddetail");
                Long subElementId = dynamicObject.getLong("subelement.id");
                // The fixed-value check runs only for the first occurrence; a repeat reports the
                // duplicate instead.
                if (subElementIdSet.add(subElementId)) {
                    //设置固定值时的判断
                    String type = dynamicObject.getString("subelement.type");
                    // Type "001" with method "1" is refused; the message calls it a material
                    // sub-element set to a fixed value.
                    if (type.equals("001") && "1".equals(calmethoddetail)) {
                        this.addErrorMessage(exDataEntity, String.format(
                                ResManager.loadKDString(
                                        "第%s行下成本子要素属性为“物料”时，不能设置计算方式为固定值。",
                                        "ProJoinAllocStdSaveOpValidator_2", "macc-aca-opplugin", new Object[0]),
                                index));
                    }
                } else {
                    this.addErrorMessage(exDataEntity, String
                            .format(ResManager.loadKDString("第%s行成本子要素出现重复值。", "ProJoinAllocStdSaveOpValidator_1", "macc-aca-opplugin", new Object[0]), index));
                }
            }
        }
    }

    /**
     * 获取分配维度字符串
     *
     * @param allocItem 分配标准分录
     * @return 分配维度串
     */
    private String getAllocDim(DynamicObject allocItem) {
        // 成本中心
        DynamicObject costcenterDyn = allocItem.getDynamicObject("costcenter");
        StringBuilder costcenterStr = new StringBuilder();
        costcenterStr.append(this.getDynamicStr(costcenterDyn)).append("@");
        // Unlike the other validator's key, this one holds only the cost center id, e.g. "100@",
        // or "0@" when it is empty.
        return costcenterStr.toString();
    }

    private String getDynamicStr(DynamicObject dyn) {
        if (dyn != null) {
            return String.valueOf(dyn.getLong("id"));
        }
        return "0";
    }
}
