/*
 * Checks allocation-standard documents on submit and audit, adding one error per broken rule
 * rather than stopping at the first. validate filters by operation key and passes each entity to
 * validateOp, which walks the allocentry rows and, inside each, the productsubentry detail rows.
 * Each row is checked for a unique cost-center key built with getProcessCostFieldVal, for required
 * driver and method fields, and for detail rules on type "001" subelements covering all such
 * subelements of the org. One cost-type set is shared by all rows of a document, so every code "5"
 * detail must name the same cost type.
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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.aca.business.wipallocstd.WipAllocStdService;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class ProAllocStdOpValidator extends AbstractValidator {
    private static final String OP_SUBMIT = "submit";
    private static final String OP_AUDIT = "audit";

    public void validate() {
        String operationName = this.getOperateKey();
        // Any other operation key passes with no checks here.
        if (OP_SUBMIT.equals(operationName) || OP_AUDIT.equals(operationName)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.validateOp(dataEntity);
            }
        }
    }

    private void validateOp(ExtendedDataEntity exDataEntity) {
        // Holds the cost type of the first code "5" detail found anywhere in the document; later
        // code "5" details in any row are compared against it.
        Set<Long> costTypeIds = new HashSet<>(1);
        // Every type "001" subelement id of the org; after each row, the code "3" and code "5"
        // detail sets are compared against this full set.
        Set<Long> allMatSubElements = SubElementHelper.getSubelementIdsByOrgId(exDataEntity.getDataEntity().getLong("org.id"), "001");
        DynamicObject dataEntity = exDataEntity.getDataEntity();
        long orgId = dataEntity.getLong("org.id");
        DynamicObjectCollection allocEntry = dataEntity.getDynamicObjectCollection("allocentry");
        // Maps each cost-center key to the 1-based row where it first appeared, so a duplicate
        // error can name that earlier row.
        Map<String, Integer> existCostCenter = new HashMap<>(allocEntry.size());
        Set<Long> allowAssemblyCC = WipAllocStdService.getAllowAssemblyCC(orgId);
        boolean isAllRoType = WipAllocStdService.isCostObjectRuleAllRoType(orgId);
        String processsettings = "";
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(dataEntity.getDataEntityType().getName());
        // Only some entity types have processsettings; when it is absent the value stays empty and
        // the key ends with a bare "@".
        if (entityType.findProperty("processsettings") != null) {
            processsettings = dataEntity.getString("processsettings");
        }

        Long costaccountId = dataEntity.getLong("costaccount.id");
        // With process cost disabled and processsettings filled, only this error is raised and
        // none of the row checks run.
        if (!ProcessCostHelper.isEnableProcessCost(costaccountId) && !StringUtils.isEmpty(processsettings)) {
            this.addErrorMessage(exDataEntity, ResManager.loadKDString("成本账簿未开启“核算工序成本”，不能配置“工序设置”信息。", "ProAllocStdOpValidator_23", "macc-aca-opplugin", new Object[0]));
        } else {
            for (int i = 0; i < allocEntry.size(); ++i) {
                DynamicObject allocItem = allocEntry.get(i);
                long costCenterId = allocItem.getLong("costcenter.id");
                String costCenterName = allocItem.getString("costcenter.name");
                // The name is used only in the cost-center error about allowAssemblyCC below.
                if (costCenterName == null || "null".equals(costCenterName)) {
                    costCenterName = "";
                }

                // For example, center 1001 with operation 55 under "OPROPERATION" gives "1001@55";
                // with no processsettings it is "1001@", so duplicates are judged by cost center
                // alone.
                String costcenterKey = String.format("%s@%s", costCenterId, this.getProcessCostFieldVal(allocItem, processsettings));
                if (existCostCenter.containsKey(costcenterKey)) {
                    // The second argument is the process-field label, not the cost-center name.
                    // Only the first occurrence is stored, so a third duplicate also points back
                    // to the first row.
                    this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("分配标准第%1$s行成本中心%2$s在第%3$s行已经配置过，不允许重复配置。", "ProAllocStdOpValidator_19", "macc-aca-opplugin", new Object[0]), i + 1, this.getProcessCostFieldInfo(processsettings), existCostCenter.get(costcenterKey)));
                } else {
                    existCostCenter.put(costcenterKey, i + 1);
                }

                String costdriver = allocItem.getString("costdriver");
                // Row code "6" needs both a cost agent and a calculation method; each missing
                // field adds its own error.
                if ("6".equals(costdriver)) {
                    DynamicObject costagent = allocItem.getDynamicObject("costagent");
                    String calmethod = allocItem.getString("calmethod");
                    if (costagent == null) {
                        this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("分配标准第%1$s行，综合分配标准为“自定义”时需要填写成本动因。", "ProAllocStdOpValidator_13", "macc-aca-opplugin", new Object[0]), i + 1));
                    }

                    if (StringUtils.isEmpty(calmethod)) {
                        this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("分配标准第%1$s行，综合分配标准为“自定义”时需要填写计算方式。", "ProAllocStdOpValidator_14", "macc-aca-opplugin", new Object[0]), i + 1));
                    }
                }

                DynamicObjectCollection productSubEntry = allocItem.getDynamicObjectCollection("productsubentry");
                // These sets are rebuilt for each allocation row, so the coverage checks below
                // apply row by row.
                Set<Long> subElementIdSet = Sets.newHashSetWithExpectedSize(8);
                Set<String> subEleNameSet = Sets.newHashSetWithExpectedSize(8);
                Set<Long> bomElementIdSet = new HashSet<>(8);
                Set<String> bomSubElementNameSet = new HashSet<>(8);

                for (int j = 0; j < productSubEntry.size(); ++j) {
                    DynamicObject dynamicObject = productSubEntry.get(j);
                    String costDriverDetail = dynamicObject.getString("costdriverdetail");
                    if ("3".equals(costDriverDetail)) {
                        Long subElementId = dynamicObject.getLong("subelement.id");
                        String type = dynamicObject.getString("subelement.type");
                        // Only type "001" subelements join the coverage sets; other types are
                        // reported, but the cost-center check below still runs for them.
                        if (type.equals("001")) {
                            subEleNameSet.add(dynamicObject.getString("subelement.name"));
                            subElementIdSet.add(subElementId);
                        } else {
                            this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("成本子要素“%s”类型不为物料，但配置了“完工材料成本按组件清单计算”。", "ProAllocStdOpValidator_11", "macc-aca-opplugin", new Object[0]), dynamicObject.getString("subelement.name")));
                        }

                        // With no cost center, the org-wide isAllRoType flag decides; otherwise
                        // the center must be in the org's allowAssemblyCC set.
                        if (CadEmptyUtils.isEmpty(costCenterId)) {
                            if (!isAllRoType) {
                                this.addErrorMessage(exDataEntity, ResManager.loadKDString("成本中心为空时，存在成本核算对象规则未应用“工单法”计算方法，不能设置“按组件清单计算”。", "ProAllocStdOpValidator_17", "macc-aca-opplugin", new Object[0]));
                            }
                        } else if (!allowAssemblyCC.contains(costCenterId)) {
                            this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("成本中心“%s”成本计算方法不为“工单成本”，但配置了“完工材料成本按组件清单计算”。", "ProAllocStdOpValidator_5", "macc-aca-opplugin", new Object[0]), costCenterName));
                        }
                    } else if ("5".equals(costDriverDetail)) {
                        Long subElementId = dynamicObject.getLong("subelement.id");
                        String type = dynamicObject.getString("subelement.type");
                        if (type.equals("001")) {
                            bomSubElementNameSet.add(dynamicObject.getString("subelement.name"));
                            bomElementIdSet.add(subElementId);
                        } else {
                            this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("成本子要素“%s”类型不为物料，但配置了“完工材料成本按成本BOM计算”。", "ProAllocStdOpValidator_7", "macc-aca-opplugin", new Object[0]), dynamicObject.getString("subelement.name")));
                        }

                        DynamicObject costType = dynamicObject.getDynamicObject("costtype");
                        if (costType == null) {
                            this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("分配标准第%1$s行，成本子要素明细第%2$s行，明细项分配标准为“完工材料成本按成本BOM计算”时需要填写成本类型。", "ProAllocStdOpValidator_9", "macc-aca-opplugin", new Object[0]), i + 1, j + 1));
                        } else if (costTypeIds.isEmpty()) {
                            costTypeIds.add(costType.getLong("id"));
                        } else if (!costTypeIds.contains(costType.getLong("id"))) {
                            this.addErrorMessage(exDataEntity, ResManager.loadKDString("存在成本子要素配置了“完工材料成本按成本BOM计算”，但成本类型设置不一致。", "ProAllocStdOpValidator_10", "macc-aca-opplugin", new Object[0]));
                        }
                    } else if ("6".equals(costDriverDetail)) {
                        DynamicObject costagentdetail = dynamicObject.getDynamicObject("costagentdetail");
                        String calmethoddetail = dynamicObject.getString("calmethoddetail");
                        if (costagentdetail == null) {
                            this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("分配标准第%1$s行，成本子要素明细第%2$s行。明细项分配标准为“自定义”时需要填写成本动因。", "ProAllocStdOpValidator_15", "macc-aca-opplugin", new Object[0]), i + 1, j + 1));
                        }

                        if (StringUtils.isEmpty(calmethoddetail)) {
                            this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("分配标准第%1$s行，成本子要素明细第%2$s行，明细项分配标准为“自定义”时需要填写计算方式。", "ProAllocStdOpValidator_16", "macc-aca-opplugin", new Object[0]), i + 1, j + 1));
                        }
                    }
                }

                if (!subElementIdSet.isEmpty()) {
                    // For example, if the org has {10, 11, 12} and this row uses code "3" on {10,
                    // 11}, the difference {12} triggers an error naming the configured
                    // subelements. The check runs one way only, so ids used in the row but missing
                    // from the org set raise nothing.
                    Set<Long> diff = Sets.difference(allMatSubElements, subElementIdSet);
                    if (!diff.isEmpty()) {
                        String eleNames = StringUtils.join(subEleNameSet, ",");
                        this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("成本子要素“%s”已设置了“完工材料成本按组件清单计算”，则其它物料属性的成本子要素需要使用同一规则。", "ProAllocStdOpValidator_6", "macc-aca-opplugin", new Object[0]), eleNames));
                    }
                }

                if (!bomElementIdSet.isEmpty()) {
                    // The same one-way coverage rule, applied to the code "5" subelements of this
                    // row.
                    Set<Long> diff = Sets.difference(allMatSubElements, bomElementIdSet);
                    if (!diff.isEmpty()) {
                        String eleNames = StringUtils.join(bomSubElementNameSet, ",");
                        this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("成本子要素“%s”已设置了“完工材料成本按成本BOM计算”，则其它物料属性的成本子要素需要使用同一规则。", "ProAllocStdOpValidator_8", "macc-aca-opplugin", new Object[0]), eleNames));
                    }
                }
            }

        }
    }

    /**
     * Builds the part of the duplicate key after "@". The operation and workstation ids become
     * numeric strings, the description is used as stored, and any other setting gives "", which
     * makes the key depend on the cost center alone.
     */
    protected String getProcessCostFieldVal(DynamicObject allocItem, String processsettings) {
        if ("OPROPERATION".equals(processsettings)) {
            return String.valueOf(allocItem.getLong("oproperation.id"));
        } else if ("WORKSTATION".equals(processsettings)) {
            return String.valueOf(allocItem.getLong("workstation.id"));
        } else {
            return "OPRDESCRIPTION".equals(processsettings) ? allocItem.getString("oprdescription") : "";
        }
    }

    /**
     * Gives the suffix label for the duplicate message, chosen by the same three processsettings
     * values as getProcessCostFieldVal; otherwise it returns "".
     */
    protected String getProcessCostFieldInfo(String processsettings) {
        if ("OPROPERATION".equals(processsettings)) {
            return ResManager.loadKDString("+工序", "ProAllocStdOpValidator_20", "macc-aca-opplugin", new Object[0]);
        } else if ("WORKSTATION".equals(processsettings)) {
            return ResManager.loadKDString("+工位", "ProAllocStdOpValidator_21", "macc-aca-opplugin", new Object[0]);
        } else {
            return "OPRDESCRIPTION".equals(processsettings) ? ResManager.loadKDString("+工序说明", "ProAllocStdOpValidator_22", "macc-aca-opplugin", new Object[0]) : "";
        }
    }
}
