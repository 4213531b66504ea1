// Stand-in for the host platform: pushes target bills from source bills by the convert rule shipped as
// metadata/SOURCE-TARGET.json ("fields": target field -> source path, "values": target field -> fixed value).
package kd.bos.servicehelper.botp;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {

    /**
     * Each source bill here gives exactly one target bill, by a plain copy of the rule file's
     * fields; the platform's convert rules can also merge or split bills and run conversion
     * plug-ins.
     */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        JSONObject rule = standin.Metadata.convertRule(args.getSourceEntityNumber(), args.getTargetEntityNumber());
        ConvertOperationResult result = new ConvertOperationResult();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, args.getSourceEntityNumber());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(pk, false, "Source bill " + pk + " not found."));
                continue;
            }
            try {
                DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
                JSONObject fields = rule.getJSONObject("fields");
                JSONObject values = rule.getJSONObject("values");
                if (fields != null) {
                    for (Map.Entry<String, Object> f : fields.entrySet()) {
                        target.set(f.getKey(), source.get(f.getValue().toString()));
                    }
                }
                if (values != null) {
                    values.forEach(target::set);
                }
                SaveServiceHelper.save(new DynamicObject[] {target});
                result.getTargetBillIds().add(target.getPkValue());
                result.getBillReports().add(new SourceBillReport(pk, true, null));
            } catch (RuntimeException e) {
                result.getBillReports().add(new SourceBillReport(pk, false, e.getMessage()));
            }
        }
        return result;
    }
}
