// Stand-in for the host platform: the base of spreadsheet import plug-ins. The host hands the rows to beforeSave
// before it saves them; turning rows into saved bills is the host's and is not rebuilt here.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;

public class BatchImportPlugin {

    protected ImportContext ctx;

    /** The host's part: sets the import options and hands the rows to the plug-in. */
    public void importRows(ImportContext context, List<ImportBillData> billDatas, ImportLogger logger) {
        this.ctx = context;
        beforeSave(billDatas, logger);
    }

    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    protected boolean isForceBatch() {
        return false;
    }

    public String getDefaultImportType() {
        return "new";
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }
}
