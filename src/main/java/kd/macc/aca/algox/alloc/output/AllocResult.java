package kd.macc.aca.algox.alloc.output;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of a material allocation run: failure reasons per bill id (as text) and the report-error flag.
 */
public class AllocResult {

    private boolean reportContainError = false;

    // 单据id - 失败原因
    private final Map<String, String> reasonMap = new HashMap<>();

    public boolean isReportContainError() {
        return reportContainError;
    }

    public void setReportContainError(boolean reportContainError) {
        this.reportContainError = reportContainError;
    }

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }
}
