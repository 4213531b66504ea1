// Stand-in for the host platform: what a validator knows of its operation.
package kd.bos.entity.validate;

public class ValidateContext {

    private final String operateKey;

    public ValidateContext(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
