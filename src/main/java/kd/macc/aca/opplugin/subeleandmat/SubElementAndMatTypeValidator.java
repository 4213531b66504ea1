/*
 * Rejects saving records whose cost sub-element is not of the material type. Records are first
 * grouped by sub-element id together with their numbers. The types of all distinct ids are then
 * fetched in one query against cad_subelement. Every record under an id whose type differs from
 * MAT_TYPE gets an error naming its number. Records with no sub-element get a separate error and
 * are left out of the type check.
 */
package kd.macc.aca.opplugin.subeleandmat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <p>
 * 校验成本组合的成本子要素类型是否为物料类型，非物料类型不允许保存
 * </p>
 *
 */
public class SubElementAndMatTypeValidator extends AbstractValidator {

    /**
     * 成本要素物料类型标识
     */
    private static final String MAT_TYPE = "001";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Nothing to validate, so no query is issued.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 按成本子要素归集单据编号和数据
        Set<Long> subElementIds = new HashSet<>(16);
        Map<Long, List<String>> numberMap = new HashMap<>(16);
        Map<Long, List<ExtendedDataEntity>> entityMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject subElementAndMat = dataEntity.getDataEntity();
            String number = subElementAndMat.getString("number");
            Long subElementId = this.getSubElementId(subElementAndMat);
            // A record without a sub-element is reported here and is not grouped, so it gets no
            // second error from the type loop.
            if (CadEmptyUtils.isEmpty(subElementId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择成本子要素。", "SubElementAndMatTypeValidator_0", "macc-aca-opplugin"));
                continue;
            }
            subElementIds.add(subElementId);
            // numberMap and entityMap lists are appended in step, so index i in one matches index
            // i in the other; the error loop below relies on this pairing.
            numberMap.computeIfAbsent(subElementId, (k) -> new ArrayList<>()).add(number);
            entityMap.computeIfAbsent(subElementId, (k) -> new ArrayList<>()).add(dataEntity);
        }

        // Every record lacked a sub-element, so the query is skipped rather than run with an empty
        // in-list.
        if (subElementIds.isEmpty()) {
            return;
        }

        // 批量查询成本子要素类型
        QFilter idFilter = new QFilter("id", "in", subElementIds);
        DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement",
                "id,type", new QFilter[]{idFilter});
        Map<Long, String> typeMap = new HashMap<>(16);
        for (DynamicObject subElement : subElements) {
            // Ids not returned by the query have no entry here, so typeMap.get gives null below
            // and they fail the check like any non-material type.
            typeMap.put(subElement.getLong("id"), subElement.getString("type"));
        }

        // 校验类型
        for (Long subElementId : subElementIds) {
            String type = typeMap.get(subElementId);
            if (!MAT_TYPE.equals(type)) {
                List<ExtendedDataEntity> entities = entityMap.get(subElementId);
                List<String> numbers = numberMap.get(subElementId);
                // Each record sharing the failing sub-element gets its own error carrying its own
                // number, taken from the paired list at the same index.
                for (int i = 0; i < entities.size(); i++) {
                    // 非物料类型，错误提示
                    this.addErrorMessage(entities.get(i),
                            String.format(ResManager.loadKDString("编号 %s 的成本子要素类型不为物料类型，请重新录入。", "SubElementAndMatTypeValidator_1", "macc-aca-opplugin"),
                                    numbers.get(i))
                    );
                }
            }
        }
    }

    /**
     * 获取成本子要素ID
     *
     * @param subElementAndMat 成本组合单据
     * @return 成本子要素ID
     */
    private Long getSubElementId(DynamicObject subElementAndMat) {
        // The field may hold a loaded reference object or a raw id; any other value, including
        // null, yields 0L.
        Object subelement = subElementAndMat.get("subelement");
        if (subelement instanceof DynamicObject) {
            return ((DynamicObject) subelement).getLong("id");
        }
        if (subelement instanceof Long) {
            return (Long) subelement;
        }
        return 0L;
    }
}
