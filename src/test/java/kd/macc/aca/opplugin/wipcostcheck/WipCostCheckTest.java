// Tests of the WIP cost counts: the import of aca_wipcostchecksave rows (WipCostCheckImportPlugin) and the save and
// refresh operations of aca_wipcostcheck (WipCostCheckSaveOp, WipCostCheclRefreshOp).
package kd.macc.aca.opplugin.wipcostcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.macc.aca.opplugin.HostTestSupport;
import standin.Store;

/**
 * Import tests hand rows to WipCostCheckImportPlugin directly and read the import log. Save and
 * refresh tests run the host operations with org, account, period and filter values passed as
 * option variables.
 */
class WipCostCheckTest extends HostTestSupport {

    /**
     * Entity that keeps the counts users entered by hand; savedCounts and ids read it back.
     */
    private static final String SAVED = "aca_wipcostchecksave";

    /**
     * The period-299 result for CO1, quantity 7, lies outside the current period and serves to
     * show that only period 300 counts are compared.
     */
    @BeforeEach
    void baseData() {
        // Current period 300 of org O1 / book CA1; computed counts: CO1 10 and CO2 5 in CC1 of factory F1.
        data("""
            { "bos_org": [ { "id": 100, "number": "O1" }, { "id": 101, "number": "F1" }, { "id": 102, "number": "F2" } ],
              "cal_bd_costaccount": [ { "id": 10, "number": "CA1" }, { "id": 11, "number": "CA2" } ],
              "bd_period": [ { "id": 299 }, { "id": 300 } ],
              "cal_sysctrlentity": [ { "id": 1, "org": 100, "entry": [ { "costaccount": 10, "currentperiod": 300, "isenabled": "1" } ] } ],
              "bos_costcenter": [ { "id": 20, "number": "CC1" }, { "id": 21, "number": "CC2" } ],
              "cad_costobject": [ { "id": 30, "billno": "CO1" }, { "id": 31, "billno": "CO2" } ],
              "cad_costobjectf7": [ { "id": 30, "billno": "CO1", "costaccount": 10 }, { "id": 31, "billno": "CO2" } ],
              "aca_calcresult": [
                { "org": 100, "manuorg": 101, "costcenter": 20, "costaccount": 10, "period": 300, "costobject": 30, "pdendqty": 10 },
                { "org": 100, "manuorg": 101, "costcenter": 20, "costaccount": 10, "period": 300, "costobject": 31, "pdendqty": 5 },
                { "org": 100, "manuorg": 101, "costcenter": 20, "costaccount": 10, "period": 299, "costobject": 30, "pdendqty": 7 } ] }
            """);
    }

    /**
     * A null org or cost centre is put as a JSON null, and an empty cost object gives an empty
     * billno; the tests use these to get the missing-field messages. The manufacturing org is
     * always F1.
     */
    private static String row(String org, String account, String costcenter, String costobject) {
        JSONObject row = new JSONObject(true);
        row.put("org", org == null ? null : JSON.parseObject("{\"number\":\"" + org + "\"}"));
        row.put("costaccount", JSON.parseObject("{\"number\":\"" + account + "\"}"));
        row.put("manuorg", JSON.parseObject("{\"number\":\"F1\"}"));
        row.put("costcenter", costcenter == null ? null : JSON.parseObject("{\"number\":\"" + costcenter + "\"}"));
        row.put("costobject", JSON.parseObject("{\"billno\":\"" + costobject + "\"}"));
        return row.toJSONString();
    }

    /** Imports the rows as the host does; returns the log, the kept rows stay in the list. */
    private static List<String> importRows(List<ImportBillData> rows, String... json) {
        // Each row's start index is its position in the list, and log lines are prefixed with that
        // index.
        for (String r : json) {
            rows.add(new ImportBillData(JSON.parseObject(r), rows.size()));
        }
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", "overridenew");
        ImportLogger logger = new ImportLogger();
        new WipCostCheckImportPlugin().importRows(new ImportContext(option), rows, logger);
        // Every log line here is expected to be a failed row, so the log size must equal the
        // failure count.
        assertEquals(logger.getLogs().size(), logger.getFailed());
        return logger.getLogs();
    }

    @Test
    void importKeepsRowsWithAComputedCount() {
        List<ImportBillData> rows = new ArrayList<>();
        // The second row pairs CC2 with CO2, but the only CO2 result is in CC1, so row 1 is logged
        // and removed.
        List<String> log = importRows(rows, row("O1", "CA1", "CC1", "CO1"), row("O1", "CA1", "CC2", "CO2"));
        assertEquals(List.of("1: 未找到该核算组织,成本中心,成本账簿本期对应的成本核算对象的数据,无法引入请检查。"), log);
        assertEquals(1, rows.size());
        JSONObject kept = rows.get(0).getData();
        // The kept row gains the current period 300, the resolved cost object id, modifier 1 and a
        // modify time.
        assertEquals(300L, kept.getJSONObject("period").getLongValue("id"));
        assertEquals(30L, kept.getJSONObject("costobject").getLongValue("id"));
        assertEquals(1L, kept.getJSONObject("modifier").getLongValue("id"));
        assertTrue(kept.containsKey("modifytime"));
    }

    @Test
    void importRemovesIncompleteAndRepeatedRows() {
        List<ImportBillData> rows = new ArrayList<>();
        // Row 0 is valid, rows 1 to 3 each lack a field, and row 4 repeats row 0.
        List<String> log = importRows(rows, row("O1", "CA1", "CC1", "CO2"), row(null, "CA1", "CC1", "CO1"),
                row("O1", "CA1", null, "CO1"), row("O1", "CA1", "CC1", ""), row("O1", "CA1", "CC1", "CO2"));
        assertEquals(List.of("1: 请填写核算组织信息。", "2: 请填写成本中心信息。", "3: 请填写成本核算对象编码。",
                "4: 在本次保存中,存在与本条数据相同的,核算组织,生产组织,成本中心,账簿,成本核算对象的数据。"), log);
        // Only the row that started at index 0 is left.
        assertEquals(List.of(0), rows.stream().map(ImportBillData::getStartIndex).collect(Collectors.toList()));
    }

    @Test
    void importStopsOnMixedOrUnknownOrgsAndBooks() {
        // Mixed orgs or books throw instead of logging per row, so the whole import stops.
        assertEquals("数据的核算组织不是同一个，无法进行引入，请检查。", assertThrows(KDBizException.class,
                () -> importRows(new ArrayList<>(), row("O1", "CA1", "CC1", "CO1"), row("F1", "CA1", "CC1", "CO2"))).getMessage());
        assertEquals("数据的成本账簿不是同一个，无法进行引入，请检查。", assertThrows(KDBizException.class,
                () -> importRows(new ArrayList<>(), row("O1", "CA1", "CC1", "CO1"), row("O1", "CA2", "CC1", "CO2"))).getMessage());
        data("""
            { "bos_org": [ { "id": 103, "number": "F2" } ] }
            """);
        // A second org numbered F2 makes the number ambiguous, and the lookup refuses it.
        assertEquals("核算组织编号为 F2 的编号不唯一,请检查。", assertThrows(KDBizException.class,
                () -> importRows(new ArrayList<>(), row("F2", "CA1", "CC1", "CO1"))).getMessage());
        // O1 has no enabled period entry for CA2.
        assertEquals("“核算组织”和“成本账簿”未维护核算期间信息，请检查。", assertThrows(KDBizException.class,
                () -> importRows(new ArrayList<>(), row("O1", "CA2", "CC1", "CO1"))).getMessage());
    }

    /** Saves the count grid; rows are "user,costobject,checknum". */
    private static OperationResult save(String costcenterf, String... rows) {
        // Each row becomes an entry with fixed manufacturing org 101, cost centre 20 and
        // finadjustqty 1. The user and cost object are inserted as raw JSON numbers.
        StringBuilder entries = new StringBuilder();
        for (String r : rows) {
            String[] f = r.split(",");
            entries.append(entries.length() == 0 ? "" : ",").append(String.format("{ \"user\": %s, \"optime\": \"2026-01-20\", "
                    + "\"manuorg\": 101, \"costcenter\": 20, \"costobject\": %s, \"finadjustqty\": 1, \"checknum\": %s }", f[0], f[1], f[2]));
        }
        // costcenterf holds the chosen cost centres as text such as "[20]"; an empty string means
        // no filter.
        OperateOption option = OperateOption.create();
        option.setVariableValue("org", "100");
        option.setVariableValue("costaccount", "10");
        option.setVariableValue("period", "300");
        option.setVariableValue("costcenterf", costcenterf);
        return operate("save", "aca_wipcostcheck", option,
                new Object[] {bill("aca_wipcostcheck", "{ \"entryentity\": [" + entries + "] }")});
    }

    /**
     * Maps each stored cost object to its count without trailing zeros and its period, e.g. 8 in
     * period 300 gives "8@300". A repeated cost object would make toMap throw.
     */
    private static Map<Long, String> savedCounts() {
        return Store.rows(SAVED).stream().collect(Collectors.toMap(r -> r.getLong("costobject"),
                r -> r.getBigDecimal("checknum").stripTrailingZeros().toPlainString() + "@" + r.getLong("period")));
    }

    @Test
    void saveStoresOnlyCountsThatDifferFromTheComputation() {
        // User 1's CO1 count 8 differs from the computed 10 and is stored. CO2's 5 equals the
        // computed 5 and is only reported as row 2. The user-2 row is neither saved nor reported.
        OperationResult result = save("[20]", "1,30,8", "1,31,5", "2,31,3");
        assertTrue(result.isSuccess());
        assertEquals("保存成功，成功修改数据 1 条。第2行数据，您录入的实盘数量与计算一致，无需手工录入。", result.getMessage());
        assertEquals(Map.of(30L, "8@300"), savedCounts());
    }

    @Test
    void saveRules() {
        // One negative count fails the whole save, and nothing is stored, even for the valid first
        // row.
        OperationResult negative = save("", "1,30,8", "1,31,-1");
        assertFalse(negative.isSuccess());
        assertEquals("手工填写的“实盘数量”范围应大于等于0，请检查。", negative.getMessage());
        assertTrue(Store.rows(SAVED).isEmpty());
        assertEquals("没有需要保存的用户修改数据。", save("", "2,30,8").getMessage());
        // Both rows equal the computed counts 10 and 5, so both are reported and none is saved.
        assertEquals("用户未修改数据，没有需要保存的用户数据。第1,2行数据，您录入的实盘数量与计算一致，无需手工录入。",
                save("[20]", "1,30,10", "1,31,5").getMessage());
        assertEquals("用户未修改数据，没有需要保存的用户数据。第1行数据，您录入的实盘数量与计算一致，无需手工录入。",
                save("[21]", "1,30,8").getMessage(), "cost centre CC1 is outside the chosen ones");
        // A stored count is updated, even to the computed value.
        data("""
            { "aca_wipcostchecksave": [ { "id": 900, "org": 100, "costaccount": 10, "period": 300, "manuorg": 101,
                                          "costcenter": 20, "costobject": 30, "checknum": 8 } ] }
            """);
        // The stored row for CO1 is updated to 10 rather than dropped, leaving one count for the
        // cost object.
        assertEquals("保存成功，成功修改数据 1 条。", save("", "1,30,10").getMessage());
        assertEquals(Map.of(30L, "10@300"), savedCounts());
    }

    /**
     * A null filter is left out of the options entirely rather than passed as an empty value.
     */
    private static void refresh(String manuorgf, String costcenterf) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("org", "100");
        option.setVariableValue("costaccount", "10");
        if (manuorgf != null) {
            option.setVariableValue("manuorgf", manuorgf);
        }
        if (costcenterf != null) {
            option.setVariableValue("costcenterf", costcenterf);
        }
        assertTrue(operate("refresh", "aca_wipcostcheck", option, new Object[] {bill("aca_wipcostcheck", "{}")}).isSuccess());
    }

    @Test
    void refreshDeletesTheCurrentPeriodsCountsInScope() {
        // Only 901 matches every scope value. 902 and 903 differ in cost centre or manufacturing
        // org, 904 is in period 299, and 905 is in account 11.
        data("""
            { "aca_wipcostchecksave": [
                { "id": 901, "org": 100, "costaccount": 10, "period": 300, "manuorg": 101, "costcenter": 20, "costobject": 30 },
                { "id": 902, "org": 100, "costaccount": 10, "period": 300, "manuorg": 101, "costcenter": 21, "costobject": 31 },
                { "id": 903, "org": 100, "costaccount": 10, "period": 300, "manuorg": 102, "costcenter": 20, "costobject": 31 },
                { "id": 904, "org": 100, "costaccount": 10, "period": 299, "manuorg": 101, "costcenter": 20, "costobject": 30 },
                { "id": 905, "org": 100, "costaccount": 11, "period": 300, "manuorg": 101, "costcenter": 20, "costobject": 30 } ] }
            """);
        // With manufacturing org 101 and cost centre 20 only 901 is deleted. Without filters the
        // rest of account 10's period-300 rows, 902 and 903, go too.
        refresh("101", "[20]");
        assertEquals(List.of(902L, 903L, 904L, 905L), ids());
        refresh(null, null);
        assertEquals(List.of(904L, 905L), ids());
    }

    /**
     * Lists the stored ids in the store's row order, which the list comparisons rely on.
     */
    private static List<Long> ids() {
        return Store.rows(SAVED).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }
}
