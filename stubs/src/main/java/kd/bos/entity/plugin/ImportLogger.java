// Stand-in for the host platform: the import log; fail() counts the row last logged as failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> logs = new ArrayList<>();
    private int failed;

    public ImportLogger log(int rowIndex, String message) {
        logs.add(rowIndex + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    /** Every message logged, as "row: message". */
    public List<String> getLogs() {
        return logs;
    }
}
