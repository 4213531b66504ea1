// Stand-in for the host platform: what an operation tells its caller.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final Map<String, List<String>> billErrors = new LinkedHashMap<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The messages of the bills that left the operation, by bill number (or id). */
    public Map<String, List<String>> getBillErrors() {
        return billErrors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
