package kd.macc.aca.opplugin.effect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base of the allocation-standard operation plug-ins: loads the subclass's field keys and rejects
 * records that repeat on the subclass's diff fields (header against other stored bills, entry rows
 * and sub-entry rows within the bill).
 */
public abstract class CommonEfOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        Set<String> fieldKeys = this.getAddFileKeys();
        if (fieldKeys != null) {
            e.getFieldKeys().addAll(fieldKeys);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DiffValidator());
    }

    /** Header fields that must differ from every other stored bill of the org. */
    protected abstract Set<String> getHeaderDiffList();

    /** Entry fields that must differ between the bill's entry rows. */
    protected abstract Set<String> getEntryDiffList();

    protected abstract String getEntryEntityKey();

    protected abstract String getBillNoKey();

    protected abstract String getOrgKey();

    protected abstract String getBillEntityId();

    /** Sub-entry fields that must differ between the sub-entry rows of one entry row. */
    protected abstract Set<String> getSubEntryDiffList();

    protected abstract String getSubEntryEntityKey();

    /** Field keys the operation loads. */
    protected abstract Set<String> getAddFileKeys();

    /**
     * 唯一性校验 on the diff fields.
     */
    private class DiffValidator extends AbstractValidator {

        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                DynamicObject bill = dataEntity.getDataEntity();
                this.checkHeader(dataEntity, bill);
                this.checkEntries(dataEntity, bill);
            }
        }

        private void checkHeader(ExtendedDataEntity dataEntity, DynamicObject bill) {
            Set<String> diffFields = sorted(getHeaderDiffList());
            if (diffFields.isEmpty()) {
                return;
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter(getOrgKey(), "=", bill.getLong(getOrgKey())));
            filters.add(new QFilter("id", "!=", bill.getPkValue()));
            for (String field : diffFields) {
                IDataEntityProperty prop = bill.getDataEntityType().getProperty(field);
                filters.add(new QFilter(field, "=", prop instanceof BasedataProp ? (Object) bill.getLong(field) : bill.get(field)));
            }
            DynamicObject other = QueryServiceHelper.queryOne(getBillEntityId(), "id," + getBillNoKey(),
                    filters.toArray(new QFilter[0]));
            if (other != null) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "已存在%1$s相同的单据“%2$s”，不允许重复。", "CommonEfOpPlugin_0", "macc-aca-opplugin", new Object[0]),
                        String.join("、", diffFields), other.getString(getBillNoKey())));
            }
        }

        private void checkEntries(ExtendedDataEntity dataEntity, DynamicObject bill) {
            String entryKey = getEntryEntityKey();
            if (entryKey == null || !bill.containsProperty(entryKey)) {
                return;
            }
            Set<String> entryFields = sorted(getEntryDiffList());
            Set<String> subFields = sorted(getSubEntryDiffList());
            String subKey = getSubEntryEntityKey();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
            // key => 首次出现的行号
            Map<String, Integer> entryRows = new HashMap<>(entries.size());
            int index = 0;
            for (DynamicObject entry : entries) {
                index++;
                if (!entryFields.isEmpty()) {
                    Integer first = entryRows.putIfAbsent(rowKey(entry, entryFields), index);
                    if (first != null) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "分录第%1$s行与第%2$s行的%3$s相同，不允许重复。", "CommonEfOpPlugin_1", "macc-aca-opplugin",
                                new Object[0]), index, first, String.join("、", entryFields)));
                    }
                }
                if (subFields.isEmpty() || subKey == null || !entry.containsProperty(subKey)) {
                    continue;
                }
                Map<String, Integer> subRows = new HashMap<>(8);
                int subIndex = 0;
                for (DynamicObject subEntry : entry.getDynamicObjectCollection(subKey)) {
                    subIndex++;
                    Integer first = subRows.putIfAbsent(rowKey(subEntry, subFields), subIndex);
                    if (first != null) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "分录第%1$s行的子分录第%2$s行与第%3$s行的%4$s相同，不允许重复。", "CommonEfOpPlugin_2",
                                "macc-aca-opplugin", new Object[0]), index, subIndex, first, String.join("、", subFields)));
                    }
                }
            }
        }
    }

    private static Set<String> sorted(Set<String> fields) {
        return fields == null ? new TreeSet<>() : new TreeSet<>(fields);
    }

    /**
     * The row's values of the fields: references by id, blanks as "", decimals by value.
     */
    private static String rowKey(DynamicObject row, Set<String> fields) {
        StringBuilder key = new StringBuilder();
        for (String field : fields) {
            IDataEntityProperty prop = row.getDataEntityType().getProperty(field);
            Object value = prop instanceof BasedataProp ? (Object) row.getLong(field) : row.get(field);
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            key.append(value == null ? "" : value.toString().trim()).append('@');
        }
        return key.toString();
    }
}
