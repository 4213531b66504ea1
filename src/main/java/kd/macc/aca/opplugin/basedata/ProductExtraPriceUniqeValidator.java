/*
 * Rejects saving a product extra price whose key combination already belongs to another
 * aca_proextraprice record. For each bill it collects equality filters on org, cost account,
 * manufacturing org, cost center, material, material version and aux property, plus an
 * id-not-equal filter, and at the same time builds a plus-joined text of the key's names for the
 * error message. One existence query per bill decides the error. The filter list and text builder
 * are shared by all bills, so every exit after something has been added must clear them.
 */
package kd.macc.aca.opplugin.basedata;

import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.opplugin.AcaCommonOp;

/**
 * @desc 产品附加价目保存时唯一性校验
 */
public class ProductExtraPriceUniqeValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Shared across the loop; between clears it holds only the current bill's filters.
        ArrayList<QFilter> qFilters = new ArrayList<>(10);
        StringBuilder tipBuilder = new StringBuilder();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataEntityDy = dataEntity.getDataEntity();
            DynamicObject org = dataEntityDy.getDynamicObject("org");
            DynamicObject costaccount = dataEntityDy.getDynamicObject("costaccount");
            // Bills without an org or a cost account are not checked, and nothing has been added
            // yet, so nothing needs clearing.
            if (org == null || costaccount == null) {
                continue;
            }
            qFilters.add(new QFilter("org", "=", org.getPkValue()));
            qFilters.add(new QFilter("costaccount", "=", costaccount.getPkValue()));
            tipBuilder.append(org.getString("name")).append("+");
            tipBuilder.append(costaccount.getString("name")).append("+");

            DynamicObject manuorg = dataEntityDy.getDynamicObject("manuorg");
            // An empty manufacturing org is matched as id 0 and adds no name to the message; the
            // cost center below follows the same rule.
            if (manuorg == null) {
                qFilters.add(new QFilter("manuorg", "=", 0L));
            } else {
                qFilters.add(new QFilter("manuorg", "=", manuorg.getPkValue()));
                tipBuilder.append(manuorg.getString("name")).append("+");
            }

            DynamicObject costcenter = dataEntityDy.getDynamicObject("costcenter");
            if (costcenter == null) {
                qFilters.add(new QFilter("costcenter", "=", 0L));
            } else {
                qFilters.add(new QFilter("costcenter", "=", costcenter.getPkValue()));
                tipBuilder.append(costcenter.getString("name")).append("+");
            }

            DynamicObject material = dataEntityDy.getDynamicObject("material");
            // Without a material the bill is skipped unchecked, and the half-built filters and
            // text are discarded so they do not leak into the next bill.
            if (material == null) {
                tipBuilder.setLength(0);
                qFilters.clear();
                continue;
            }
            qFilters.add(new QFilter("material", "=", material.getPkValue()));
            // Example: org A, account B, no manufacturing org, cost center C and material M give
            // the text A+B+C+M; version and aux parts that follow add their own leading plus.
            tipBuilder.append(material.getString("name"));

            Long materialId = material.getLong("id");
            qFilters.add(new QFilter("material.id", "=", materialId));

            // The version is part of the key only when the material enables versions; an empty one
            // is matched as id 0.
            boolean enableVersion = material.getBoolean("isenablematerialversion");
            if (enableVersion) {
                DynamicObject matVersion = dataEntityDy.getDynamicObject("matversion");
                if (matVersion == null) {
                    qFilters.add(new QFilter("matversion", "=", 0L));
                } else {
                    Long matVersionId = matVersion.getLong("id");

                    tipBuilder.append("+").append(matVersion.getString("name"));
                    qFilters.add(new QFilter("matversion.id", "=", matVersionId));
                }
            }

            DynamicObject auxpty = dataEntityDy.getDynamicObject("auxpty");
            if (auxpty != null) {
                // The material's aux property ids from its auxptyentry rows are passed, with the
                // value at index 1 of the chosen aux property, to AcaCommonOp.getAuptyInfo, whose
                // result is appended to the message.
                Set<Long> auxptyIdSet = material.getDynamicObjectCollection("auxptyentry").stream()
                        .map(dynamicObject -> dynamicObject.getLong("auxpty.id")).collect(Collectors.toSet());
                Long auxptyId = auxpty.getLong("id");

                tipBuilder.append("+").append(AcaCommonOp.getAuptyInfo(auxptyIdSet, (String) auxpty.get(1)));
                qFilters.add(new QFilter("auxpty.id", "=", auxptyId));
            } else {
                qFilters.add(new QFilter("auxpty.id", "=", 0L));
            }

            // 非本单据
            qFilters.add(new QFilter("id", "!=", dataEntityDy.getPkValue()));
            // Only stored records are searched, so two bills with the same key in one save batch
            // are not compared with each other.
            boolean exists = QueryServiceHelper.exists("aca_proextraprice", qFilters.toArray(new QFilter[0]));

            if (exists) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败：已经存在“%s”组合的数据。",
                        "ProductExtraPriceUniqeValidator_0", "macc-aca-opplugin",
                        new Object[0]),tipBuilder.toString()));
            }
            // Reset for the next bill whether or not an error was added.
            tipBuilder.setLength(0);
            qFilters.clear();
        }
    }
}
