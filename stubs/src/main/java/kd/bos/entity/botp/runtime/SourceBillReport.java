// Stand-in for the host platform: how the push went for one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final boolean success;
    private final String failMessage;

    public SourceBillReport(Object billId, boolean success, String failMessage) {
        this.success = success;
        this.failMessage = failMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
