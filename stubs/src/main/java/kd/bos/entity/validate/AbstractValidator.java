// Stand-in for the host platform: the base of operation validators. A bill with an error leaves the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected ValidateContext validateContext;
    private OperateOption option;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    /** Called by the host before validate(). */
    public void initializeValidate(String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.validateContext = new ValidateContext(operateKey);
        this.option = option;
        this.dataEntities = dataEntities;
        this.errors.clear();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return validateContext.getOperateKey();
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    /** The messages of this run, by bill (a null key for messages given without a bill). */
    public Map<ExtendedDataEntity, List<String>> getValidateErrors() {
        return errors;
    }
}
