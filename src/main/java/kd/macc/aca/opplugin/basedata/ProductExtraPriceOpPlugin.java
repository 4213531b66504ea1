/*
 * Prepares material quota cost price records ("aca_proextraprice") for saving, so that records
 * sharing the same dimensions form a chain of non-overlapping date ranges. Before the transaction,
 * each record is matched against stored records on org, cost account, production org, cost center,
 * the cost account's calc-key fields, material, material version and auxiliary property. Its range
 * starts at the start date of the cost account's current period. Then one of three things happens:
 * the record is rejected as a duplicate, or the stored record covering that date is queued in
 * preBills to be closed, or the new record's end is capped at the next later record's start.
 * beginOperationTransaction saves the queued closes, and endOperationTransaction resets audit and
 * end-period fields.
 */
package kd.macc.aca.opplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.aca.opplugin.AcaCommonOp;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *  macc-aca-opplugin
 *  物料定额成本
 */
public class ProductExtraPriceOpPlugin extends AbstractOperationServicePlugIn {

    /** Earlier records to close: id, period and end date. */
    private final List<Object[]> preBills = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests every field of the entity, because which calc-key fields are read later depends
        // on the cost account's runtime setting.
        List<String> fieldKeys = e.getFieldKeys();
        for (String fieldKey : EntityMetadataCache.getDataEntityType("aca_proextraprice").getFields().keySet()) {
            fieldKeys.add(fieldKey);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the validator that checks required dimensions, entry rows and amount totals
        // for each record.
        e.addValidator(new ProductExtraPriceOpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Collects the keycol ids seen so far in this batch, so two records in one batch with the
        // same dimensions can be rejected even though neither is stored yet.
        Set<Long> keycolIdSet = new HashSet<Long>(dataEntities.length);

        for (DynamicObject dataEntity : dataEntities) {
            String dataSrc = dataEntity.getString("datasrc");
            if (StringUtils.isBlank(dataSrc)) {
                // A blank data source is recorded as manual entry.
                dataEntity.set("datasrc", "manual");
            }
            // Builds a readable list of the record's dimensions; it is only used as the prefix of
            // a cancel message.
            StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("当前核算组织下", "ProductExtraPriceOpPlugin_0", "macc-aca-opplugin", new Object[0]));
            List<QFilter> qFilters = new ArrayList<>(6);
            // 核算组织
            Long orgId = dataEntity.getDynamicObject("org").getLong("id");
            qFilters.add(new QFilter("org.id", "=", orgId));
            // 成本账簿
            DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
            stringBuilder.append(String.format(ResManager.loadKDString(" 成本账簿：【%s】", "ProductExtraPriceOpPlugin_11", "macc-aca-opplugin", new Object[0]), costAccount.getString("name")));
            Long costAccountId = costAccount.getLong("id");
            qFilters.add(new QFilter("costaccount.id", "=", costAccountId));
            // 生产组织
            DynamicObject manuorg = dataEntity.getDynamicObject("manuorg");
            if (manuorg == null) {
                // A missing production org matches only stored records whose production org is 0,
                // so records with and without one never collide.
                qFilters.add(new QFilter("manuorg", "=", 0L));
            } else {
                qFilters.add(new QFilter("manuorg", "=", manuorg.getPkValue()));
                stringBuilder.append(String.format(ResManager.loadKDString(" 生产组织：【%s】", "ProductExtraPriceOpPlugin_12", "macc-aca-opplugin", new Object[0]), manuorg.getString("name")));
            }
            // 成本中心
            DynamicObject costcenter = dataEntity.getDynamicObject("costcenter");
            if (costcenter == null) {
                qFilters.add(new QFilter("costcenter", "=", 0L));
            } else {
                qFilters.add(new QFilter("costcenter", "=", costcenter.getPkValue()));
                stringBuilder.append(String.format(ResManager.loadKDString(" 成本中心：【%s】", "ProductExtraPriceOpPlugin_13", "macc-aca-opplugin", new Object[0]), costcenter.getString("name")));
            }

            // 取计算key字段
            Set<String> calcKeyFields = getCalcKeyFieldByCostAccount(costAccountId);
            if (calcKeyFields != null) {
                for (String calcKeyField : calcKeyFields) {
                    // The auxiliary property is skipped here because it is filtered separately
                    // below; blank names and fields that this entity lacks are ignored.
                    if (!"auxpty".equals(calcKeyField) && !"".equals(calcKeyField) && dataEntity.containsProperty(calcKeyField)) {
                        Object value = dataEntity.get(calcKeyField);
                        String displayName = billEntityType.findProperty(calcKeyField).getDisplayName().toString();
                        QFilter filter = null;
                        // The filter depends on the runtime value: strings compare directly,
                        // references compare by primary key, a null reference matches null or 0,
                        // and a null string matches null or "". Any other value type adds no
                        // filter, so that field does not narrow the search.
                        if (value instanceof String) {
                            filter = new QFilter(calcKeyField, "=", value);
                            stringBuilder.append(String.format(ResManager.loadKDString(" %1$s：【%2$s】", "ProductExtraPriceOpPlugin_18", "macc-aca-opplugin", new Object[0]), displayName, value));
                        } else if (value instanceof DynamicObject) {
                            filter = new QFilter(calcKeyField, "=", ((DynamicObject) value).getPkValue());
                            stringBuilder.append(String.format(ResManager.loadKDString(" %1$s：【%2$s】", "ProductExtraPriceOpPlugin_18", "macc-aca-opplugin", new Object[0]), displayName, ((DynamicObject) value).getString("number")));
                        } else if (value == null && DynamicObject.class.equals(billEntityType.findProperty(calcKeyField).getPropertyType())) {
                            filter = new QFilter(calcKeyField, "=", null).or(calcKeyField, "=", 0L);
                            // 新重载javaAPI，需要保证类型
                            stringBuilder.append(String.format(ResManager.loadKDString(" %1$s：【%2$s】", "ProductExtraPriceOpPlugin_18", "macc-aca-opplugin", new Object[0]), displayName, ""));
                        } else if (value == null && String.class.equals(billEntityType.findProperty(calcKeyField).getPropertyType())) {
                            filter = new QFilter(calcKeyField, "=", null).or(calcKeyField, "=", "");
                            stringBuilder.append(String.format(ResManager.loadKDString(" %1$s：【%2$s】", "ProductExtraPriceOpPlugin_18", "macc-aca-opplugin", new Object[0]), displayName, ""));
                        }
                        if (filter != null) {
                            qFilters.add(filter);
                        }
                    }
                }
            }
            // keycolId stays 0 when the record has no primary key or the cost account defines no
            // calc-key fields.
            Long keycolId = 0L;
            Object pkValue = dataEntity.getPkValue();
            if (pkValue != null) {
                // 不是新增，需要排除掉正在保存的这一条
                if (!CadEmptyUtils.isEmpty(calcKeyFields)) {
                    keycolId = CalcKeycolHelper.getProductExtraPriceGenKeycolId(orgId, costAccountId, dataEntity,
                            "aca", calcKeyFields);
                }
                // Excludes the stored copy of the record being edited, so re-saving it is not
                // reported as a duplicate of itself.
                qFilters.add(new QFilter("id", "!=", pkValue));
            }
            // 设置KeycolId
            dataEntity.set("calckeycol", keycolId);

            // 物料
            DynamicObject material = dataEntity.getDynamicObject("material");
            Long materialId = material.getLong("id");
            stringBuilder.append(String.format(ResManager.loadKDString(" 物料：【%1$s/%2$s】", "ProductExtraPriceOpPlugin_14", "macc-aca-opplugin", new Object[0]), material.getString("number"), material.getString("name")));
            qFilters.add(new QFilter("material.id", "=", materialId));
            // 物料版本
            boolean enableVersion = material.getBoolean("isenablematerialversion");
            // 如果启用物料版本，则需要在重复判断语句中增加物料版本的条件
            if (enableVersion) {
                DynamicObject matVersion = dataEntity.getDynamicObject("matversion");
                if (matVersion != null) {
                    Long matVersionId = matVersion.getLong("id");
                    stringBuilder.append(String.format(ResManager.loadKDString(" 物料版本：【%1$s/%2$s】", "ProductExtraPriceOpPlugin_15", "macc-aca-opplugin", new Object[0]), matVersion.getString("number"), matVersion.getString("name")));
                    qFilters.add(new QFilter("matversion.id", "=", matVersionId));
                }
            }
            // 辅助属性
            DynamicObject auxpty = dataEntity.getDynamicObject("auxpty");
            if (auxpty != null) {
                // 取出物料绑定的所有辅助属性id
                Set<Long> auxptyIdSet = material.getDynamicObjectCollection("auxptyentry").stream().map(dynamicObject -> dynamicObject.getLong("auxpty.id")).collect(Collectors.toSet());
                Long auxptyId = auxpty.getLong("id");
                stringBuilder.append(String.format(ResManager.loadKDString(" 辅助属性【%s】", "ProductExtraPriceOpPlugin_16", "macc-aca-opplugin", new Object[0]), AcaCommonOp.getAuptyInfo(auxptyIdSet, (String) auxpty.get(1))));
                // 先正常获取物料关联的辅助属性id
                qFilters.add(new QFilter("auxpty.id", "=", auxptyId));

            } else {
                // Without an auxiliary property, only stored records whose auxiliary property id
                // is 0 match.
                qFilters.add(new QFilter("auxpty.id", "=", 0L));
            }

            //取当前成本账簿期间的开始日期
            Date beginDate = AcaCostAccountHelper.getCurrentPeriodStartDateByCostAccountId(costAccountId);
            // Together these two filters find stored records whose range covers beginDate, that
            // is, startdate <= beginDate <= enddate.
            QFilter startDate = new QFilter("startdate", "<=", beginDate);
            QFilter endDate = new QFilter("enddate", ">=", beginDate);
            qFilters.add(startDate);
            qFilters.add(endDate);
            // Loads at most one row, the covering record with the latest start date.
            DynamicObject[] collection = BusinessDataServiceHelper.load("aca_proextraprice",
                    "id,startperiod,endperiod,startdate,enddate", qFilters.toArray(new QFilter[0]), "startdate desc", 1);

            // 获取当前成本账簿的当前期间
            Long currentPeriodId = AcaCostAccountHelper.getCurrentPeriodByCostAccountId(String.valueOf(costAccountId));
            // Without a current period nothing can be dated, so the operation is cancelled before
            // any dates are set.
            if (currentPeriodId == null) {
                e.setCancelMessage(ResManager.loadKDString("通过核算组织未获取到当前期间，请检查核算组织期间设置。", "ProductExtraPriceOpPlugin_7", "macc-aca-opplugin", new Object[0]));
                e.setCancel(true);
            } else {
                // 根据核算组织，成本账簿，生产组织，成本中心，以及核算key字段，例如可能有物料版本，成本要素等字段，用于定位唯一的定额成本。
                // 判断当前成本账簿的期间是否在已有的定额成本期间中。
                if (collection != null && collection.length != 0) {
                    // 如果已经有值，判断是否和当前期间相等
                    DynamicObject existsData = collection[0];
                    // 这个值是数据库中的价目表中最大的一条数据。
                    Long existsStartPeriodId = existsData.getDynamicObject("startperiod").getLong("id");
                    // If the covering record already starts in the current period, saving again
                    // would give two records for the same period, so the operation is cancelled
                    // and the message names that period.
                    if (existsStartPeriodId.equals(currentPeriodId)) {
                        stringBuilder.append(String.format(ResManager.loadKDString("在“%s”生效期间内已经设置了物料定额成本价目表，不允许重复设置。", "ProductExtraPriceOpPlugin_17", "macc-aca-opplugin", new Object[0]),
                                existsData.getDynamicObject("startperiod").getString("name")));
                        e.setCancelMessage(stringBuilder.toString());
                        e.setCancel(true);
                    } else {
                        // 重点，如果不等于当前期间，则用当前期间，更新上一条数据的结束期间，并且取得上一条数据的结束期间。
                        Long oldId = existsData.getLong("id");
                        // 这一步是更新之前的
                        if (!CadEmptyUtils.isEmpty(oldId)) {
                            // When the newest covering record starts in an earlier period, that
                            // record is closed. Its endperiod becomes the current period and its
                            // enddate becomes beginDate. This is saved in the operation's
                            // transaction, so a cancelled operation leaves it open.
                            // The new record then starts at beginDate and ends at the maximum
                            // date.
                            preBills.add(new Object[] {oldId, currentPeriodId, beginDate});
                        }
                        // 新生成的，应该以新的期间开始。设置开始期间、开始日期、结束日期为最大值。其中startperiod_id不是显示字段，是隐藏的id字段
                        dataEntity.set("startperiod_id", currentPeriodId);
                        dataEntity.set("startdate", beginDate);
                        dataEntity.set("enddate", DateUtils.getMaxDate());
                    }
                } else {
                    // 表里面没有找到数据，或者严格大于当前成本账簿期间的所有单据。
                    qFilters.remove(startDate);
                    qFilters.remove(endDate);
                    qFilters.add(new QFilter("startdate", ">=", beginDate));
                    // 因为有可能出现大于当前期间的单据，所以重新设置了查询条件，
                    // 但是查询的结果是按照startdate升序排列，所以取第一条应该是开始日期>=当前成本账簿期间的所有单据中，开始日期最小的那一条单据的期间。
                    // 设置开始期间，作为当前期间
                    dataEntity.set("startperiod_id", currentPeriodId);
                    // 设置当前生效日期
                    dataEntity.set("startdate", beginDate);
                    DynamicObject[] biggerStartBills = BusinessDataServiceHelper.load("aca_proextraprice",
                            "id,startperiod,endperiod,startdate,enddate", qFilters.toArray(new QFilter[0]), "startdate asc", 1);
                    // With no later record, the new record stays open-ended.
                    if (biggerStartBills == null || biggerStartBills.length == 0) {
                        // 结束日期是系统最大值。
                        dataEntity.set("enddate", DateUtils.getMaxDate());
                    } else {
                        DynamicObject biggerBill = biggerStartBills[0];
                        // 设置结束期间为大于当前期间的开始期间，当前结束日期为大于当前期间的单据的开始日期
                        dataEntity.set("endperiod_id", biggerBill.getDynamicObject("startperiod").getLong("id"));
                        dataEntity.set("enddate", biggerBill.getDate("startdate"));
                    }
                }
                // The batch check runs only when no cancel message is already set and keycolId is
                // non-empty according to CadEmptyUtils; otherwise the id is recorded for the later
                // records in the batch.
                if (CadEmptyUtils.isEmpty(e.getCancelMessage()) && !CadEmptyUtils.isEmpty(keycolId) && keycolIdSet.contains(keycolId)) {
                    stringBuilder.append(ResManager.loadKDString("不允许同时导入多个维度相同的物料定额成本价目表。", "ProductExtraPriceOpPlugin_19", "macc-aca-opplugin", new Object[0]));
                    e.setCancelMessage(stringBuilder.toString());
                    e.setCancel(true);
                } else {
                    keycolIdSet.add(keycolId);
                }
            }
        }
    }

    /**
     * Reads the comma-separated calckeyfield setting of the cost account from cad_sysparam. It
     * returns null when there is no row, which skips all calc-key filters, and drops empty pieces,
     * so "a,,b" gives {a, b}.
     */
    private Set<String> getCalcKeyFieldByCostAccount(Long costAccountId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_sysparam", "calckeyfield", new QFilter("costaccount", "=", costAccountId).toArray());
        if (dynamicObject == null) {
            return null;
        } else {
            String[] calcKeyFields = dynamicObject.getString("calckeyfield").split(",");
            Set<String> fields = new HashSet<String>(calcKeyFields.length);
            for (String calcKeyField : calcKeyFields)
                if (!CadEmptyUtils.isEmpty(calcKeyField)) {
                    fields.add(calcKeyField);
                }
            return fields;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Applies each close queued in beforeExecuteOperationTransaction, as the triple (old
        // record id, current period id, beginDate).
        for (Object[] preBill : preBills) {
            updatePreBill((Long) preBill[0], (Long) preBill[1], (Date) preBill[2]);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // For every operation key, this clears the modify stamp and the end period and sets the
        // creation time on the in-memory entities; only the "copy" operation writes these changes
        // back with an explicit update.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject productExtraPrice : dataEntities) {
            productExtraPrice.set("modifytime", null);
            productExtraPrice.set("modifier", null);
            productExtraPrice.set("createtime", new Date());
            // 复制和新增清空所有关闭相关的字段。
            productExtraPrice.set("endperiod", null);

            if (operationKey.equals("copy")) {
                SaveServiceHelper.update(productExtraPrice);
            }
        }
    }

    /**
     * Loads the stored record by id, sets its end period and end date, stamps the modifier and
     * modify time, and saves it. It returns the end period the record had before.
     */
    protected DynamicObject updatePreBill(Long oldId, Long periodId, Date endDate) {
        // 更新被插入段的数据的结束期间和结束日期，并返回其原有的结束期间。
        DynamicObject productExtraPrice = BusinessDataServiceHelper.loadSingle(oldId, "aca_proextraprice");
        // 获取原有的结束期间
        DynamicObject endPeriod = productExtraPrice.getDynamicObject("endperiod");
        // 设置新的结束期间
        productExtraPrice.set("endperiod", periodId);
        productExtraPrice.set("modifytime", new Date());
        productExtraPrice.set("modifier", UserServiceHelper.getCurrentUserId());
        // 设置新的结束日期
        productExtraPrice.set("enddate", endDate);
        SaveServiceHelper.update(productExtraPrice);
        return endPeriod;
    }

}
