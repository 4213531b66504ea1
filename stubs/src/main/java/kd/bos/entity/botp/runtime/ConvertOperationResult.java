// Stand-in for the host platform: how a push went, with one report per source bill.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class ConvertOperationResult {

    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<Object> targetBillIds = new ArrayList<>();

    public boolean isSuccess() {
        return billReports.stream().allMatch(SourceBillReport::isSuccess);
    }

    public String getMessage() {
        return isSuccess() ? "" : "Some source bills could not be pushed: ";
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<Object> getTargetBillIds() {
        return targetBillIds;
    }
}
