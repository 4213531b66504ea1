// Stand-in for the host platform: runs an operation as pressing its button would: the schema's plug-ins, the
// validators, the cancel check, the transaction (rolled back on any exception) and the operation's own action.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import standin.Metadata;
import standin.Store;
import standin.Values;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return executeOperate(operationKey, entityNumber, pks, option, new AbstractValidator[0]);
    }

    /**
     * Runs the operation on the given bills, or on the bills stored under the given ids. The extra validators are
     * those the host configuration attaches to the operation.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pksOrBills,
                                                 OperateOption option, AbstractValidator... extraValidators) {
        MainEntityType type = Metadata.get(entityNumber);
        OperateOption opOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object o : pksOrBills) {
            DynamicObject bill = o instanceof DynamicObject ? (DynamicObject) o : Store.load(entityNumber, Values.toLong(o));
            if (bill != null) {
                // the platform's copy hands on new bills copied from the chosen ones
                bills.add(o instanceof DynamicObject || !"copy".equals(operationKey) ? bill : asNew(bill));
            }
        }
        List<DynamicObject> batch = new ArrayList<>(bills);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : Metadata.plugins(entityNumber, operationKey)) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instantiate(className);
            plugin.initialize(type, opOption, result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(addValidators));
        addValidators.getValidators().addAll(Arrays.asList(extraValidators));

        for (AbstractValidator validator : addValidators.getValidators()) {
            if (bills.isEmpty()) {
                break;
            }
            ExtendedDataEntity[] entities = bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            validator.initializeValidate(operationKey, opOption, entities);
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> error : validator.getValidateErrors().entrySet()) {
                DynamicObject bill = error.getKey() == null ? null : error.getKey().getDataEntity();
                bills.remove(bill);
                result.getBillErrors().computeIfAbsent(billKey(bill, batch), k -> new ArrayList<>()).addAll(error.getValue());
            }
        }
        if (bills.isEmpty()) {
            return fail(result, result.getBillErrors().isEmpty() ? "No bill to operate on." : "Every bill failed its checks.");
        }
        DynamicObject[] dataEntities = bills.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, dataEntities);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            return fail(result, before.getCancelMessage());
        }
        // Rollback here does not use a database transaction: the in-memory store is copied before
        // the transaction events, and that copy is put back when a RuntimeException escapes them
        // or the operation's own action.
        Object snapshot = Store.snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, dataEntities);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            ownAction(operationKey, type, dataEntities);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, dataEntities);
            plugins.forEach(p -> p.endOperationTransaction(end));
        } catch (RuntimeException ex) {
            Store.restore(snapshot);
            return fail(result, ex.getMessage());
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, dataEntities);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        for (DynamicObject bill : dataEntities) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    /**
     * The operation's own action is cut down to a few keys. Submit, audit and unaudit set
     * billstatus to B, C and A, when the entity has that field, and then write the bills to the
     * store. Save only writes them. Delete removes the stored records by id. Any other key, such
     * as copy, does nothing here beyond the plug-in events.
     */
    private static void ownAction(String operationKey, MainEntityType type, DynamicObject[] bills) {
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C"
                : "unaudit".equals(operationKey) ? "A" : null;
        if (status != null && type.getProperty("billstatus") != null) {
            for (DynamicObject bill : bills) {
                bill.set("billstatus", status);
            }
        }
        if (status != null || "save".equals(operationKey)) {
            SaveServiceHelper.save(bills);
        } else if ("delete".equals(operationKey)) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject bill : bills) {
                ids.add(bill.getLong("id"));
            }
            Store.delete(type.getName(), ids);
        }
    }

    /** A loaded record made new: the header and its entry rows lose their ids. */
    private static DynamicObject asNew(DynamicObject obj) {
        obj.set("id", 0L);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                obj.getDynamicObjectCollection(p.getName()).forEach(OperationServiceHelper::asNew);
            }
        }
        return obj;
    }

    /** The bill's number, else its id; a new bill without a number is keyed by its position in the batch. */
    private static String billKey(DynamicObject bill, List<DynamicObject> batch) {
        if (bill == null) {
            return "";
        }
        for (String key : new String[] {"billno", "number"}) {
            if (bill.containsProperty(key) && bill.getString(key) != null) {
                return bill.getString(key);
            }
        }
        Long id = Values.toLong(bill.getPkValue());
        return String.valueOf(id == 0L ? batch.indexOf(bill) + 1 : id);
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
