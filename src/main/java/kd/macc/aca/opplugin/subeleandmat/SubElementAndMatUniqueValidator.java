/*
 * Blocks saving cost sub-element and material combinations that are malformed or clash with other
 * saved records. For each record it checks that entries exist, that each row has exactly one of
 * material or material group, and that none repeats within the record. It then filters existing
 * records by org, other id, validity window, production org and the collected ids. The first
 * matching material or group is reported. Shared sets, filters and production org text are reset
 * after each record.
 */
package kd.macc.aca.opplugin.subeleandmat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

public class SubElementAndMatUniqueValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        HashSet<Long> materialIds = new HashSet<>(16);
        HashSet<Long> materialGroupIds = new HashSet<>(16);
        ArrayList<QFilter> qFilters = new ArrayList<>(10);
        // Filled only for a multi-factory org with a production org set; used in conflict message
        // text and reset after each record.
        String manuorgName = "";
        String manuorgNumber = "";

        // Reused to turn a material id into its decimal string key and emptied after every use, so
        // keys never run together.
        StringBuilder keyBuilder = new StringBuilder();
        // Material keys already seen in the current record; like materialIds and materialGroupIds
        // it is cleared per record, so repeats are only detected inside one record.
        HashSet<String> materialIdSameSet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject subElementAndMat = dataEntity.getDataEntity();
            String number = subElementAndMat.getString("number");
            DynamicObject org = subElementAndMat.getDynamicObject("org");
            String orgNumber = org.getString("number");
            String orgName = org.getString("name");
            //物料和物料分类编码必须且只能填写一个
            DynamicObjectCollection entrys = subElementAndMat.getDynamicObjectCollection("entryentity");
            // An empty entry list is reported, but the record still goes on to the org and date
            // checks, with the row loop doing nothing.
            if (CollectionUtils.isEmpty(entrys)) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("保存失败，编号为 %s 的数据，明细信息未填写，请先填写明细信息。", "SubElementAndMatUniqueValidator_0", "macc-aca-opplugin"),
                                number));
            }
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                Long materialId = entry.getLong("material.id");
                Long materialgroupId = entry.getLong("materialgroup.id");
                // A row passes only if exactly one id is non-zero: material 5 with group 0 passes,
                // 5 with 7 or 0 with 0 fails. Failing rows add nothing to the id sets.
                if ((checkLongIsNotNull(materialId) && checkLongIsNotNull(materialgroupId)) || (!checkLongIsNotNull(materialId) && !checkLongIsNotNull(materialgroupId))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，编号为 %1$s 的数据，第 %2$s 行，不符合规范， 物料 和 物料分类编码 ，请选择一个填写。", "SubElementAndMatUniqueValidator_16", "macc-aca-opplugin"),
                            number, i + 1));
                } else {
                    if (materialId != null && 0 != materialId) {
                        // For material id 5 the key is the string "5".
                        String key = keyBuilder.append(materialId).toString();
                        keyBuilder.setLength(0);
                        // A later row repeating a material in this record is reported and its id
                        // is not added again.
                        if (materialIdSameSet.contains(key)) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，编号为 %1$s 的数据，第 %2$s 行， 物料编码组合重复 ，请检查。", "SubElementAndMatUniqueValidator_17", "macc-aca-opplugin"),
                                    number, i + 1));
                        } else {
                            materialIds.add(materialId);
                            materialIdSameSet.add(key);
                        }
                    }
                    if (materialgroupId != null && 0 != materialgroupId) {
                        // Group repeats are tracked directly in materialGroupIds, and the later
                        // row is reported.
                        if (!materialGroupIds.contains(materialgroupId)) {
                            materialGroupIds.add(materialgroupId);
                        } else {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，编号为 %1$s 的数据，第 %2$s 行， 物料分类编码重复，请检查。", "SubElementAndMatUniqueValidator_18", "macc-aca-opplugin"),
                                    number, i + 1));
                        }
                    }
                }
            }

            boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            DynamicObject manuorg = subElementAndMat.getDynamicObject("manuorg");
            // Candidates must share the org and must not be this record itself, so re-saving a
            // record does not match its own stored rows.
            QFilter orgIdQf = new QFilter("org", "=", org.getPkValue());
            QFilter idQf = new QFilter("id", "!=", subElementAndMat.getPkValue());
            qFilters.add(orgIdQf);
            qFilters.add(idQf);
            //通过生效日期、失效日期判断有效性，若 生效日期、失效日期有值，且「当前日期>=失效日期」，查询「生效日期<=当前数据的失效日期,失效日期>=当前数据的生效日期」的数据。
            // 其他情况，查询「生效日期<=当前日期,失效日期>=当前日期」 或 「 生效日期为空,失效日期为空」的数据
            Date effectDate = subElementAndMat.getDate("effectdate");
            Date expDate = subElementAndMat.getDate("expdate");
            Date date = new Date();
            // A record whose expdate is already reached is matched by window overlap: candidate
            // effectdate <= its expdate and candidate expdate >= its effectdate. Otherwise,
            // including when either date is missing, only candidates valid today or with both
            // dates empty are kept.
            if (effectDate != null && expDate != null && expDate.compareTo(date) <= 0) {
                //查询条件，生效日期、失效日期有值，且「当前日期>=失效日期」，查询「生效日期<=当前数据的失效日期,失效日期>=当前数据的生效日期」的数据。
                qFilters.add(new QFilter("effectdate", "<=", expDate));
                qFilters.add(new QFilter("expdate", ">=", effectDate));
            } else {
                //查询条件，生效日期<=当前日期,且失效日期>=当前日期，或者，生效日期为空,失效日期为空
                QFilter dateQFilter = new QFilter("effectdate", "<=", date)
                        .and(new QFilter("expdate", ">=", date));
                QFilter nullDateQFilter = new QFilter("effectdate", "is null", null)
                        .and(new QFilter("expdate", "is null", null));
                qFilters.add(dateQFilter.or(nullDateQFilter));
            }
            // With multi-factory on, candidates need the same production org, or manuorg 0 when
            // none is set. Without it, a set production org is an error and no manuorg filter is
            // added; otherwise manuorg 0 is required.
            if (isOrgEnableMultiFactory) {
                if (manuorg != null) {
                    manuorgName = manuorg.getString("name");
                    manuorgNumber = manuorg.getString("number");
                    QFilter manuorgQf = new QFilter("manuorg", "=", manuorg.getPkValue());
                    qFilters.add(manuorgQf);
                } else {
                    QFilter manuorgQf = new QFilter("manuorg", "=", 0L);
                    qFilters.add(manuorgQf);
                }
            } else {
                if (manuorg != null) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，编号为 %s 的数据未开启多工厂，请勿填写生产组织。", "SubElementAndMatUniqueValidator_6", "macc-aca-opplugin"),
                            number));
                } else {
                    QFilter manuorgQf = new QFilter("manuorg", "=", 0L);
                    qFilters.add(manuorgQf);
                }
            }
            // Limits candidates to records whose entries use any collected material or group; when
            // both sets are empty, no id filter is added.
            if (materialIds.size() > 0 && materialGroupIds.size() > 0) {
                qFilters.add((new QFilter("entryentity.material", "in", materialIds)
                        .or("entryentity.materialgroup", "in", materialGroupIds)));
            } else if (materialIds.size() > 0) {
                qFilters.add(new QFilter("entryentity.material", "in", materialIds));
            } else if (materialGroupIds.size() > 0) {
                qFilters.add(new QFilter("entryentity.materialgroup", "in", materialGroupIds));
            }
            // Rows come per entry, sorted by effectdate descending, so the first reported match is
            // the one with the latest effective date.
            DataSet exists = QueryServiceHelper.queryDataSet("SubElementAndMatSaveValidatorQuery", "aca_subelementandmat",
                    "number,entryentity.material as materialId,entryentity.matversion as matversion,"
                            + "entryentity.auxpty as auxpty,entryentity.materialgroup as materialgroupId,"
                            + "effectdate", qFilters.toArray(new QFilter[0]), "effectdate desc");

            // Cleared right after the query is built so the next record starts from an empty
            // filter list.
            qFilters.clear();
            outerLoop:
            for (Row exist : exists) {
                Long existMaterialId = exist.getLong("materialId");
                String existKey = keyBuilder.append(existMaterialId).toString();
                keyBuilder.setLength(0);
                Long existMaterialGroupId = exist.getLong("materialgroupId");
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    Long materialId = entry.getLong("material.id");
                    String entryKey = keyBuilder.append(materialId).toString();
                    keyBuilder.setLength(0);
                    Long materialgroupId = entry.getLong("materialgroup.id");
                    // A material match is checked before a group match for the same entry; null or
                    // 0 ids never match, since checkLongIsNotNull rejects them.
                    if (checkLongIsNotNull(existMaterialId) && checkLongIsNotNull(materialId) && existKey.equals(entryKey)) {
                        // Each part is shown as number/name, or blank when both are empty; the
                        // production org part is blank unless a multi-factory production org was
                        // set.
                        String manuOrgStr = StringUtils.isEmpty(manuorgName) && StringUtils.isEmpty(manuorgNumber) ? "" : String.format("%s/%s", manuorgNumber, manuorgName);
                        String orgStr = StringUtils.isEmpty(orgName) && StringUtils.isEmpty(orgNumber) ? "" : String.format("%s/%s", orgNumber, orgName);
                        String materialNumber = entry.getString("material.number");
                        String materialName = entry.getString("material.name");
                        String materialStr = StringUtils.isEmpty(materialNumber) && StringUtils.isEmpty(materialName) ? "" : String.format("%s/%s", materialNumber, materialName);
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s单据已存在 %2$s%3$s+%4$s 组合，不允许重复设置。", "SubElementAndMatUniqueValidator_13", "macc-aca-opplugin"),
                                exist.getString("number"), orgStr, manuOrgStr, materialStr));
                        // Only one conflict is reported per record; the labeled break leaves both
                        // loops at the first hit.
                        break outerLoop;
                    } else if (checkLongIsNotNull(existMaterialGroupId) && checkLongIsNotNull(materialgroupId) && existMaterialGroupId.compareTo(materialgroupId) == 0) {
                        String manuOrgStr = StringUtils.isEmpty(manuorgName) && StringUtils.isEmpty(manuorgNumber) ? "" : String.format("%s/%s", manuorgNumber, manuorgName);
                        String orgStr = StringUtils.isEmpty(orgName) && StringUtils.isEmpty(orgNumber) ? "" : String.format("%s/%s", orgNumber, orgName);
                        String materialNumber = entry.getString("materialgroup.number");
                        String materialName = entry.getString("materialgroup.name");
                        String materialStr = StringUtils.isEmpty(materialNumber) && StringUtils.isEmpty(materialName) ? "" : String.format("%s/%s", materialNumber, materialName);
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s单据已存在 %2$s%3$s+%4$s 组合，不允许重复设置。", "SubElementAndMatUniqueValidator_14", "macc-aca-opplugin"),
                                exist.getString("number"), orgStr, manuOrgStr, materialStr));
                        break outerLoop;
                    }
                }
            }
            // Closed before the next record so each query's result is released.
            exists.close();
            materialIds.clear();
            materialGroupIds.clear();
            materialIdSameSet.clear();
            // Cleared so this record's production org does not appear in the next record's
            // messages.
            manuorgName = null;
            manuorgNumber = null;
        }
    }

    /**
     * Treats null and 0 alike as no value, returning true only for a non-zero id.
     */
    private Boolean checkLongIsNotNull(Long id) {
        if (id == null) {
            return false;
        } else if (id != 0) {
            return true;
        }
        return false;
    }
}
