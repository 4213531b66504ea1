// Stand-in for the host platform: the host runner. It plays the platform's part for one scenario file: saves the
// scenario's data, runs one operation (or hands import rows to an import plug-in), prints what came back and the
// stored records asked for.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class HostRunner {

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: HostRunner <scenario.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        JSONObject scenario = JSON.parseObject(text, Feature.OrderedField);
        RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
        ScenarioData.save(scenario.getJSONObject("data"));
        if (scenario.containsKey("operation")) {
            print("operation result", operate(scenario.getJSONObject("operation")));
        }
        if (scenario.containsKey("import")) {
            print("import", importRows(scenario.getJSONObject("import")));
        }
        JSONArray show = scenario.getJSONArray("show");
        if (show != null) {
            for (Object entity : show) {
                JSONArray records = new JSONArray();
                Store.rows(entity.toString()).forEach(r -> records.add(ScenarioData.toJson(r)));
                print("stored " + entity, records);
            }
        }
    }

    private static JSONObject operate(JSONObject op) throws ReflectiveOperationException {
        String entity = op.getString("entity");
        OperateOption option = OperateOption.create();
        JSONObject vars = op.getJSONObject("option");
        if (vars != null) {
            vars.forEach((k, v) -> option.setVariableValue(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
        }
        List<AbstractValidator> validators = new ArrayList<>();
        for (Object name : array(op, "validators")) {
            validators.add((AbstractValidator) Class.forName(name.toString()).getDeclaredConstructor().newInstance());
        }
        List<Object> targets = new ArrayList<>();
        for (Object bill : array(op, "bills")) {
            targets.add(ScenarioData.bill(entity, (JSONObject) bill));
        }
        targets.addAll(array(op, "ids"));
        OperationResult result = OperationServiceHelper.executeOperate(op.getString("key"), entity,
                targets.toArray(), option, validators.toArray(new AbstractValidator[0]));
        JSONObject out = new JSONObject(true);
        out.put("success", result.isSuccess());
        out.put("message", result.getMessage());
        out.put("billErrors", result.getBillErrors());
        out.put("successPkIds", result.getSuccessPkIds());
        return out;
    }

    private static JSONObject importRows(JSONObject imp) throws ReflectiveOperationException {
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(imp.getString("plugin")).getDeclaredConstructor().newInstance();
        Map<String, Object> option = new LinkedHashMap<>();
        JSONObject given = imp.getJSONObject("option");
        if (given != null) {
            option.putAll(given);
        }
        List<ImportBillData> rows = new ArrayList<>();
        int index = 0;
        for (Object row : array(imp, "rows")) {
            rows.add(new ImportBillData((JSONObject) row, index++));
        }
        ImportLogger logger = new ImportLogger();
        plugin.importRows(new ImportContext(option), rows, logger);
        JSONObject out = new JSONObject(true);
        JSONArray kept = new JSONArray();
        rows.forEach(r -> kept.add(r.getData()));
        out.put("rowsKept", kept);
        out.put("log", logger.getLogs());
        out.put("failed", logger.getFailed());
        return out;
    }

    private static JSONArray array(JSONObject json, String key) {
        JSONArray array = json.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    private static void print(String title, Object json) {
        System.out.println("== " + title);
        System.out.println(JSON.toJSONString(json, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
    }
}
