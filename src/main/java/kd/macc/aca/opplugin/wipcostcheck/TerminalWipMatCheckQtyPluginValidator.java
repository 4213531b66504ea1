/*
 * Checks, for each work-in-process material check bill, that the counted quantity or amount of
 * each material does not exceed the opening plus current input figures loaded for the bill's org
 * and cost account. The org's check setting chooses whether the qty or the amount field is
 * compared. That setting is reloaded only when the org differs from the previous bill's. Entries
 * are summed per material, version and auxiliary property key, and all materials over their limit
 * are reported in one error on the bill.
 */
package kd.macc.aca.opplugin.wipcostcheck;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.common.helper.WipCostCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class TerminalWipMatCheckQtyPluginValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(TerminalWipMatCheckQtyPluginValidator.class);

    @Override
    public void validate() {
        // 构造校验数据
        HashMap<String, BigDecimal> matToQtyMap = null;
        HashSet<Long> acctIdSet = new HashSet<>();
        Long settingOrgId = null; // 已抽取核对设置的组织
        // Starts as qty and is replaced by the org's setting. Any value other than amount is
        // treated as qty when entry fields are read.
        String checkType = "qty"; // amount 金额，qty数量

        // Shared across bills and emptied after each error is added, so each message lists only
        // that bill's materials.
        StringBuilder matNameBuilder = new StringBuilder();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String operateKey = this.validateContext.getOperateKey();
            String billstatus = data.getString("billstatus");
            // A status A bill is skipped on save; the other bills are still checked.
            if ("save".equals(operateKey) && "A".equals(billstatus)) {
                continue; // 单据状态为A时保存不校验
            }

            // A missing org reads as 0L, which is still used to look up the check setting.
            Long orgId = getDyFieldNameId(data, "org");
            // The check setting is loaded again whenever the org changes; an org without one
            // checks quantities.
            if (!orgId.equals(settingOrgId)) {
                checkType = "qty";
                DynamicObject checksetting =  BusinessDataServiceHelper.loadSingle("aca_checksetting","checktype,checkcal", new QFilter[] { new QFilter("org", QCP.equals, orgId) });
                if (checksetting != null) { // 组织变化时重新抽取核对设置
                    checkType = checksetting.getString("checktype");
                }
                settingOrgId = orgId;
            }
            Long costaccountId = getDyFieldNameId(data, "costaccount");
            DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
            if (matToQtyMap == null || !acctIdSet.contains(costaccountId)) { // 如果成本账簿不同，则需要重新查询期初及本期投入数据
                // If the helper returns null, matToQtyMap keeps whatever an earlier bill loaded,
                // or stays null on the first bill.
                HashMap<String, BigDecimal> matQtyMap = WipCostCheckHelper.loadWipMatCheckQtyMap(orgId, 0L,
                        costaccountId, null, checkType);
                if (matQtyMap != null) {
                    matToQtyMap = matQtyMap; // 只用本单账簿的期初及本期投入数据
                }
            }
            checkType = "amount".equals(checkType)
                    ? "amount"
                    : "qty";
            // 合计重复的数据
            HashMap<String, Tuple<BigDecimal, Long>> checkQtyMap = new HashMap<>();
            // Example: two entries for material 10, version 5 and no auxiliary property, with qty
            // 3 and 4, give the key "10@5@0" with a total of 7. Entries whose value CadEmptyUtils
            // treats as empty are left out of the sums.
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject entry = entryentity.get(i);
                BigDecimal qty = entry.getBigDecimal(checkType);
                if (CadEmptyUtils.isEmpty(qty)) { // 为0则不考虑
                    continue;
                }
                Long materialId = getDyFieldNameId(entry, "material");
                Long matVersionId = getDyFieldNameId(entry, "matversion");
                Long auxptyId = getDyFieldNameId(entry, "auxpty");

                String qtyKey = materialId + "@" + matVersionId
                        + "@" + auxptyId;
                Tuple<BigDecimal, Long> tuple = checkQtyMap.get(qtyKey);
                if (tuple != null) {
                    qty = tuple.item1.add(qty);
                }
                checkQtyMap.put(qtyKey, new Tuple<>(qty, materialId));
            }

            // A key missing from the loaded map, or mapped to an empty value, gets a limit of 0,
            // so any positive total for it is reported. With a limit of 5, the total of 7 above is
            // reported.
            for (Map.Entry<String, Tuple<BigDecimal, Long>> entry : checkQtyMap.entrySet()) {
                String qtyKey = entry.getKey();
                BigDecimal maxQty = null;
                if (matToQtyMap != null) { // 期初及本期投入数据
                    maxQty = matToQtyMap.get(qtyKey);
                }
                if (CadEmptyUtils.isEmpty(maxQty)) { // 期初及本期投入数据不存在
                    maxQty = BigDecimal.ZERO;
                }
                if (entry.getValue().item1.compareTo(maxQty) > 0) { // 盘点数据大于期初及本期投入，则提示
                    logger.info("在产品盘点数量>在产数量：{},{},{}", qtyKey, entry.getValue().item1,
                            matToQtyMap == null ? "null" : matToQtyMap.get(qtyKey));
                    String materialIdName = getMaterialIdName(entry.getValue().item2);
                    matNameBuilder.append(materialIdName).append("、");
                }
            }

            // Each name is followed by the separator, so cutting one character removes only the
            // last separator.
            int length = matNameBuilder.length();
            if (length > 1) {
                matNameBuilder.setLength(length - 1);
                this.addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("材料%s的“期初及本期投入”的数据小于在产材料盘点数据。",
                                        "TerminalWipMatCheckQtyPluginValidator_0", "macc-aca-opplugin"),
                                matNameBuilder));
                matNameBuilder.setLength(0);
            }
        }
    }

    /**
     * Formats a material as “number/name” from bd_material. An unknown id falls back to the id as
     * text, and an id CadEmptyUtils treats as empty gives an empty string.
     */
    private String getMaterialIdName(Long materialId) {
        if (CadEmptyUtils.isEmpty(materialId)) {
            return "";
        }
        DynamicObject mat = QueryServiceHelper.queryOne("bd_material", "number,name",
        new QFilter[]{new QFilter("id", QCP.equals, materialId)});
        if (mat != null) {
            StringBuilder resBuilder = new StringBuilder();
            resBuilder.append("“");
            resBuilder.append(String.join("/",
                    mat.getString("number"), mat.getString("name")));
            resBuilder.append("”");
            return resBuilder.toString();
        }
        return String.valueOf(materialId);
    }

    /**
     * Reads a field as an id. A Long is returned as is and a referenced object gives its id. Null
     * or any other type gives 0L, so callers never receive null.
     */
    private Long getDyFieldNameId(DynamicObject data, String fieldName) {
        Object value = data.get(fieldName);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return 0L;
    }
}
