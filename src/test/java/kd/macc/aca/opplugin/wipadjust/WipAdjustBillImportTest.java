// Tests of the spreadsheet import of WIP adjustment bills (WipAdjustBillImportEntryOp).
package kd.macc.aca.opplugin.wipadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.macc.aca.opplugin.HostTestSupport;

/**
 * Calls the import plug-in directly with parsed JSON rows and a new logger. Each test then checks
 * the log lines, the failure count, which rows remain and how the surviving rows were filled in.
 */
class WipAdjustBillImportTest extends HostTestSupport {

    /**
     * Holds the last import's rows and logger, so helpers and tests can see which rows the plug-in
     * kept and how many it counted as failed.
     */
    private List<ImportBillData> rows;
    private ImportLogger logger;

    /**
     * CC2 differs from CC1 only in orgduty, which the import reports as the wrong cost centre
     * type. CO2 has product type B, CO3 has no material, CO4 belongs to O2, and CO5 belongs to O1
     * but uses O2's centre CC3.
     */
    @BeforeEach
    void baseData() {
        // O1 and O2 share the elimination-price book CAG; O3 is no accounting org; O4 keeps its own books.
        data("""
            { "bos_org": [ { "id": 100, "number": "O1", "fisaccounting": true },
                           { "id": 200, "number": "O2", "fisaccounting": true, "enablemultifactory": true },
                           { "id": 300, "number": "O3" }, { "id": 400, "number": "O4", "fisaccounting": true } ],
              "cal_policy": [ { "id": 31, "currency": 32 } ],
              "cal_bd_costaccount": [ { "id": 41, "number": "CA1", "calpolicy": 31 }, { "id": 42, "number": "CA4" },
                                      { "id": 43, "number": "CAG", "iseliminprice": true } ],
              "bd_period": [ { "id": 51, "enddate": "2026-01-31" } ],
              "cal_sysctrlentity": [
                { "id": 61, "org": 100, "entry": [ { "costaccount": 41, "currentperiod": 51, "isenabled": "1" },
                                                   { "costaccount": 43, "currentperiod": 51, "isenabled": "1" } ] },
                { "id": 62, "org": 200, "entry": [ { "costaccount": 43, "currentperiod": 51, "isenabled": "1" } ] },
                { "id": 64, "org": 400, "entry": [ { "costaccount": 42, "currentperiod": 51, "isenabled": "1" } ] } ],
              "bos_costcenter": [ { "id": 71, "number": "CC1", "orgduty": 1010, "accountorg": 100 },
                                  { "id": 72, "number": "CC2", "orgduty": 1020, "accountorg": 100 },
                                  { "id": 73, "number": "CC3", "orgduty": 1010, "accountorg": 200 },
                                  { "id": 74, "number": "CC4", "orgduty": 1010, "accountorg": 400 } ],
              "bd_material": [ { "id": 81, "baseunit": 82 } ],
              "cad_costobject": [ { "id": 91, "billno": "CO1", "org": 100, "costcenter": 71, "producttype": "C", "material": 81, "auxpty": 85 },
                                  { "id": 92, "billno": "CO2", "org": 100, "costcenter": 71, "producttype": "B", "material": 81 },
                                  { "id": 93, "billno": "CO3", "org": 100, "costcenter": 71, "producttype": "C" },
                                  { "id": 94, "billno": "CO4", "org": 200, "costcenter": 73, "producttype": "C", "material": 81 },
                                  { "id": 95, "billno": "CO5", "org": 100, "costcenter": 73, "producttype": "C", "material": 81 } ],
              "cad_subelement": [ { "id": 11, "number": "SE1" }, { "id": 12, "number": "SE2" } ],
              "cad_elementdetail": [ { "id": 21, "subelement": 11, "element": 22 }, { "id": 23, "subelement": 12, "element": 24 } ] }
            """);
    }

    /** A bill row of org, cost account, cost centre and cost object numbers, with sub-element numbers as entries. */
    private static String row(String org, String account, String center, String costObject, String... subElements) {
        // Refers to each base data field by number, and to the cost object by billno, the way a
        // spreadsheet row would. Commas go only between entries, so
        // row("O1","CA1","CC1","CO1","SE1") gives the single entry
        // {"subelement":{"number":"SE1"}}.
        StringBuilder entries = new StringBuilder();
        for (String se : subElements) {
            entries.append(entries.length() == 0 ? "" : ",").append("{\"subelement\":{\"number\":\"").append(se).append("\"}}");
        }
        return String.format("{\"org\":{\"number\":\"%s\"},\"costaccount\":{\"number\":\"%s\"},\"costcenter\":{\"number\":\"%s\"},"
                + "\"costobject\":{\"billno\":\"%s\"},\"entryentity\":[%s]}", org, account, center, costObject, entries);
    }

    /** Hands the rows to the plug-in as the host does and returns the log. */
    private List<String> importRows(String... jsonRows) {
        rows = new ArrayList<>();
        for (String json : jsonRows) {
            // Each row's index in the list is its second argument, so the rows are numbered 0, 1,
            // 2 and the plug-in prefixes row faults in the log with that number.
            rows.add(new ImportBillData(JSON.parseObject(json), rows.size()));
        }
        logger = new ImportLogger();
        // The plug-in removes failed rows from the list it is given and counts them in the logger,
        // which is why rows and logger are read after the call.
        new WipAdjustBillImportEntryOp().importRows(new ImportContext(new HashMap<>()), rows, logger);
        return logger.getLogs();
    }

    /**
     * For a single-row import that must fail, asserts that the row was removed and exactly one
     * failure was counted, then returns the log.
     */
    private List<String> logOf(String jsonRow) {
        List<String> log = importRows(jsonRow);
        assertEquals(0, rows.size(), "a failed row is removed");
        assertEquals(1, logger.getFailed());
        return log;
    }

    @Test
    void completesGoodBillsAndDropsUnknownCostCenter() {
        // Row 1 names the unknown CC9 and is logged under index 1. The fourth row has only a
        // billno and is logged under -1 as a template error. Rows 0 and 2 survive.
        List<String> log = importRows(row("O1", "CA1", "CC1", "CO1", "SE1", "SE2"), row("O1", "CA1", "CC9", "CO1", "SE1"),
                row("O1", "CA1", "CC1", "CO1", "SE2"), "{\"billno\":\"T\"}");
        assertEquals(List.of("1: 成本中心“CC9”未找到对应数据。", "-1: 引入模板错误"), log);
        assertEquals(2, logger.getFailed());
        assertEquals(2, rows.size());
        // The first survivor is filled from base data. Currency 32 comes from CA1's policy 31.
        // Period 51 comes from O1's enabled entry for CA1, and its end date becomes both the book
        // date and the business date.
        JSONObject bill = rows.get(0).getData();
        assertEquals("import", bill.getString("source"));
        assertEquals(32L, bill.getJSONObject("currency").getLongValue("id"));
        assertEquals(51L, bill.getJSONObject("period").getLongValue("id"));
        assertEquals("2026-01-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("bookdate")));
        assertEquals(bill.getDate("bookdate"), bill.getDate("bizdate"));
        // Unit 82 comes from material 81, and the auxiliary property 85 and material 81 come from
        // cost object CO1.
        assertEquals(List.of(82L, 85L, 81L), List.of(bill.getLong("unit_id"), bill.getLong("matauxpty_id"), bill.getLong("material_id")));
        // Each entry's element comes from its sub-element's element detail: SE1 gives 22 and SE2
        // gives 24.
        assertEquals(22L, bill.getJSONArray("entryentity").getJSONObject(0).getLongValue("element_id"));
        assertEquals(24L, bill.getJSONArray("entryentity").getJSONObject(1).getLongValue("element_id"));
        assertEquals(24L, rows.get(1).getData().getJSONArray("entryentity").getJSONObject(0).getLongValue("element_id"));
    }

    @Test
    void refusesOrgAndCostAccountFaults() {
        // OX is an unknown org. O3 is not an accounting org and is reported as lacking permission.
        // O2 enables multi-factory and needs a production org. CAX is an unknown book, and CA4 has
        // no enabled entry for O1.
        assertEquals(List.of("0: 核算组织“OX”未找到对应数据。"), logOf(row("OX", "CA1", "CC1", "CO1", "SE1")));
        assertEquals(List.of("0: 当前账户没有核算组织“O3”的权限。"), logOf(row("O3", "CA1", "CC1", "CO1", "SE1")));
        assertEquals("0: 核算组织“O2”开启多工厂，请录入生产组织。", logOf(row("O2", "CAG", "CC3", "CO4", "SE1")).get(0));
        assertEquals(List.of("0: 成本账簿“CAX”下未找到对应数据。"), logOf(row("O1", "CAX", "CC1", "CO1", "SE1")));
        assertEquals(List.of("0: 核算组织编号:【O1】与成本账簿编码:【CA4】不存在关联关系"), logOf(row("O1", "CA4", "CC1", "CO1", "SE1")));
        // a multi-factory org with its production org passes
        JSONObject withManuOrg = JSON.parseObject(row("O2", "CAG", "CC3", "CO4", "SE1"));
        withManuOrg.put("manuorg", JSON.parseObject("{\"number\":\"O2\"}"));
        // An empty log means the row passed.
        assertEquals(List.of(), importRows(withManuOrg.toJSONString()));
    }

    @Test
    void checksCostCenterAndCostObjectAgainstOrgOrGroup() {
        // CC2 has the wrong type. CC3 belongs to O2, so both the cost centre and CO1's link to it
        // are reported. CO4 belongs to O2, CO2 has product type B, and CO3 has no material.
        assertEquals("0: 成本中心类型不为“简单生产”。", logOf(row("O1", "CA1", "CC2", "CO1", "SE1")).get(0));
        assertEquals(List.of("0: 成本中心“CC3”与核算组织“O1”不存在关联关系。", "0: 成本核算对象“CO1”与成本中心“CC3”不存在关联关系。"),
                logOf(row("O1", "CA1", "CC3", "CO1", "SE1")));
        assertEquals(List.of("0: 成本核算对象编码【CO4】与核算组织编号【O1】不存在关联关系"), logOf(row("O1", "CA1", "CC1", "CO4", "SE1")));
        assertEquals(List.of("0: 成本核算对象“CO2”产品类型为联副产品时，不支持引入。"), logOf(row("O1", "CA1", "CC1", "CO2", "SE1")));
        assertEquals(List.of("0: 成本核算对象“CO3”缺少物料信息。"), logOf(row("O1", "CA1", "CC1", "CO3", "SE1")));
        // elimination price: a cost centre and cost object of another org of the group pass, one outside it is logged
        assertEquals(List.of(), importRows(row("O1", "CAG", "CC3", "CO5", "SE1")));
        // The group row survives the import.
        assertEquals(1, rows.size());
        // Only the first log line is checked: CC4 belongs to O4, which does not hold CAG.
        assertEquals(List.of("0: 成本中心“CC4”与核算组织“O1”不存在关联关系。"), logOf(row("O1", "CAG", "CC4", "CO5", "SE1")).subList(0, 1));
    }

    @Test
    void refusesMissingUnknownOrRepeatedSubElements() {
        // A row with no entries, an unknown SE9, or a repeated SE1 fails with exactly one message.
        assertEquals(List.of("0: 请输入“成本信息”。"), logOf(row("O1", "CA1", "CC1", "CO1")));
        assertEquals(List.of("0: 根据成本子要素编码【SE9】未找到对应的成本子要素"), logOf(row("O1", "CA1", "CC1", "CO1", "SE1", "SE9")));
        assertEquals(List.of("0: 存在重复的成本子要素“SE1”。"), logOf(row("O1", "CA1", "CC1", "CO1", "SE1", "SE2", "SE1")));
    }
}
