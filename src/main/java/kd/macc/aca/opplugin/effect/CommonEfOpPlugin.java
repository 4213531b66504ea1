package kd.macc.aca.opplugin.effect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base of the allocation-standard operation plug-ins: loads the subclass's field keys and, before the
 * transaction, cancels the operation when a bill repeats the header diff fields of a stored bill or of
 * another bill of the batch, or when sub-entry rows of one entry row repeat the sub-entry diff fields.
 * Each standard's own validator checks its entry rows.
 */
public abstract class CommonEfOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(this.getAddFieldKeys());
    }

    /** Header fields that must differ from every other bill of the org. */
    protected abstract Set<String> getHeaderDiffList();

    /** Entry fields of the standard; its own validator checks the entry rows with them. */
    protected abstract Set<String> getEntryDiffList();

    protected abstract String getEntryEntityKey();

    protected abstract String getBillNoKey();

    protected abstract String getOrgKey();

    protected abstract String getBillEntityId();

    /** Sub-entry fields that must differ between the sub-entry rows of one entry row. */
    protected abstract Set<String> getSubEntryDiffList();

    protected abstract String getSubEntryEntityKey();

    /** Field keys the operation loads. */
    protected abstract Set<String> getAddFieldKeys();

    /**
     * 唯一性校验 on the diff fields: any repeat cancels the operation with every message.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        Set<String> headerFields = new TreeSet<>(getHeaderDiffList());
        // 表头维度 => 本批中首次出现的单据编号
        Map<String, String> batchBills = new HashMap<>(16);
        List<String> messages = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            String other = batchBills.putIfAbsent(rowKey(bill, headerFields), bill.getString(getBillNoKey()));
            if (other == null) {
                other = this.getStoredBillNo(bill, headerFields);
            }
            if (other != null) {
                messages.add(String.format(ResManager.loadKDString("已存在%1$s相同的单据“%2$s”，不允许重复。",
                        "CommonEfOpPlugin_0", "macc-aca-opplugin", new Object[0]), String.join("、", headerFields), other));
            }
            this.checkSubEntries(bill, messages);
        }
        if (!messages.isEmpty()) {
            e.setCancelMessage(String.join("\n", messages));
            e.setCancel(true);
        }
    }

    /** The bill number of another stored bill with the same header fields, or null. */
    private String getStoredBillNo(DynamicObject bill, Set<String> headerFields) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(getOrgKey(), "=", bill.getLong(getOrgKey())));
        filters.add(new QFilter("id", "!=", bill.getPkValue()));
        for (String field : headerFields) {
            filters.add(new QFilter(field, "=", fieldValue(bill, field)));
        }
        DynamicObject other = QueryServiceHelper.queryOne(getBillEntityId(), "id," + getBillNoKey(),
                filters.toArray(new QFilter[0]));
        return other == null ? null : other.getString(getBillNoKey());
    }

    private void checkSubEntries(DynamicObject bill, List<String> messages) {
        Set<String> subFields = new TreeSet<>(getSubEntryDiffList());
        int index = 0;
        for (DynamicObject entry : bill.getDynamicObjectCollection(getEntryEntityKey())) {
            index++;
            // key => 首次出现的行号
            Map<String, Integer> subRows = new HashMap<>(8);
            int subIndex = 0;
            for (DynamicObject subEntry : entry.getDynamicObjectCollection(getSubEntryEntityKey())) {
                subIndex++;
                Integer first = subRows.putIfAbsent(rowKey(subEntry, subFields), subIndex);
                if (first != null) {
                    messages.add(String.format(ResManager.loadKDString(
                            "分录第%1$s行的子分录第%2$s行与第%3$s行的%4$s相同，不允许重复。", "CommonEfOpPlugin_2",
                            "macc-aca-opplugin", new Object[0]), index, subIndex, first, String.join("、", subFields)));
                }
            }
        }
    }

    /** A field's value as the checks compare it: a reference by its id. */
    private static Object fieldValue(DynamicObject row, String field) {
        IDataEntityProperty prop = row.getDataEntityType().getProperty(field);
        return prop instanceof BasedataProp ? row.getLong(field) : row.get(field);
    }

    /**
     * The row's values of the fields: references by id, blanks as "", decimals by value.
     */
    private static String rowKey(DynamicObject row, Set<String> fields) {
        StringBuilder key = new StringBuilder();
        for (String field : fields) {
            Object value = fieldValue(row, field);
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            key.append(value == null ? "" : value.toString().trim()).append('@');
        }
        return key.toString();
    }
}
