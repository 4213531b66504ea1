// Tests of the WIP material count bill (aca_wipmatcheck): its import (TerminalWipMatCheckImportOp) and the quantity
// check the host configuration attaches to save and submit (TerminalWipMatCheckQtyPluginValidator).
package kd.macc.aca.opplugin.wipcostcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

/**
 * The rows and logger fields keep the state of the last importRows call so the tests can inspect
 * the kept rows and failure count afterwards.
 */
class WipMatCheckTest extends HostTestSupport {

    private static final String ENTITY = "aca_wipmatcheck";
    private List<ImportBillData> rows;
    private ImportLogger logger;

    @BeforeEach
    void baseData() {
        // CA1: current period and currency; CA2: no enabled period; CA3: no currency.
        data("""
            { "bos_org": [ { "id": 100, "number": "O1" }, { "id": 200, "number": "O2" } ],
              "cal_policy": [ { "id": 31, "currency": 32 } ],
              "cal_bd_costaccount": [ { "id": 41, "number": "CA1", "calpolicy": 31 }, { "id": 42, "number": "CA2", "calpolicy": 31 },
                                      { "id": 43, "number": "CA3" } ],
              "bd_period": [ { "id": 51, "enddate": "2026-01-31" } ],
              "cal_sysctrlentity": [ { "id": 61, "org": 100, "entry": [
                  { "costaccount": 41, "currentperiod": 51, "isenabled": "1" }, { "costaccount": 42, "currentperiod": 51, "isenabled": "0" },
                  { "costaccount": 43, "currentperiod": 51, "isenabled": "1" } ] } ],
              "bd_material": [ { "id": 81, "number": "M1", "name": "Steel" }, { "id": 82, "number": "M2", "name": "Copper" } ],
              "aca_calcresult": [
                { "id": 71, "org": 100, "costaccount": 41, "period": 51, "entryentity": [ { "subentryentity": [
                    { "submaterial": 81, "beginqty": 4, "inqty": 6, "beginamount": 100, "inamount": 0 },
                    { "submaterial": 82, "submatversion": 88, "beginqty": 2, "inqty": 1 } ] } ] },
                { "id": 72, "org": 100, "costaccount": 41, "period": 51, "entryentity": [ { "subentryentity": [
                    { "submaterial": 81, "beginqty": 1 } ] } ] } ] }
            """);
    }

    /**
     * Builds a bill row with the given status, org and account numbers and two entries of quantity
     * 1 and 2.
     */
    private static String row(String status, String org, String account) {
        return String.format("{\"billstatus\":\"%s\",\"org\":{\"number\":\"%s\"},\"costaccount\":{\"number\":\"%s\"},"
                + "\"entryentity\":[{\"qty\":1},{\"qty\":2}]}", status, org, account);
    }

    /**
     * Starts from a new list and logger on each call, so a call's log and rows hold only its own
     * input.
     */
    private List<String> importRows(String... jsonRows) {
        rows = new ArrayList<>();
        for (String json : jsonRows) {
            rows.add(new ImportBillData(JSON.parseObject(json), rows.size()));
        }
        logger = new ImportLogger();
        new TerminalWipMatCheckImportOp().importRows(new ImportContext(new HashMap<>()), rows, logger);
        return logger.getLogs();
    }

    /**
     * Stores the bills first, then runs the operation on their ids with the quantity validator
     * attached; the error map is keyed by the id as text.
     */
    private static OperationResult check(String opKey, String billsJson) {
        data("{\"aca_wipmatcheck\": " + billsJson + "}");
        List<Object> ids = new ArrayList<>();
        JSON.parseArray(billsJson).forEach(b -> ids.add(((JSONObject) b).getLong("id")));
        return operate(opKey, ENTITY, OperateOption.create(), ids.toArray(), new TerminalWipMatCheckQtyPluginValidator());
    }

    @Test
    void importCompletesRowsOfOneOrgAndDropsBadRow() {
        // Rows are: audited CA1, CA2 without an enabled period, CA1 twice, then a row without org.
        // Only the CA2 row, index 1, is logged and dropped, leaving 4.
        List<String> log = importRows(row("C", "O1", "CA1"), row("A", "O1", "CA2"), row("A", "O1", "CA1"), row("A", "O1", "CA1"),
                "{\"costaccount\":{\"number\":\"CA1\"},\"entryentity\":[{}]}");
        assertEquals(List.of("1: 成本账簿CA2的当前期间未维护。"), log);
        assertEquals(1, logger.getFailed());
        assertEquals(4, rows.size());
        JSONObject audited = rows.get(0).getData();
        assertEquals(51L, audited.getJSONObject("period").getLongValue("id"));
        // The book date is the current period's end date.
        assertEquals("2026-01-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(audited.getDate("bookdate")));
        assertEquals(32L, audited.getJSONObject("currency").getLongValue("id"));
        for (String user : new String[] {"creator", "modifier", "auditor"}) {
            assertEquals(1L, audited.getJSONObject(user).getLongValue("id"), user);
        }
        assertTrue(audited.containsKey("auditdate") && audited.containsKey("createtime") && audited.containsKey("modifytime"));
        // Entry rows of a completed bill are marked with source "import".
        assertEquals("import", audited.getJSONArray("entryentity").getJSONObject(1).getString("source"));
        // the account changes back to CA1 after CA2: filled again, but no audit fields in status A
        JSONObject staged = rows.get(1).getData();
        assertEquals(51L, staged.getJSONObject("period").getLongValue("id"));
        assertFalse(staged.containsKey("auditor"));
        // the next row of the same account gets the same fields; the row without org is left as it is
        JSONObject next = rows.get(2).getData();
        assertEquals(List.of(51L, 32L), List.of(next.getJSONObject("period").getLongValue("id"), next.getJSONObject("currency").getLongValue("id")));
        assertTrue(next.containsKey("bookdate") && next.containsKey("creator") && next.containsKey("createtime"));
        assertEquals("import", rows.get(2).getData().getJSONArray("entryentity").getJSONObject(0).getString("source"));
        // The row without org is left unchanged, so its entry has no source.
        assertNull(rows.get(3).getData().getJSONArray("entryentity").getJSONObject(0).get("source"));
    }

    @Test
    void importRefusesBlankUnknownOrUnfinishedSettingsAndSecondOrg() {
        // A blank org number and an org the user cannot access are each logged for their own row.
        List<String> log = importRows(row("A", "", "CA1"), row("A", "OX", "CA1"));
        assertEquals(List.of("0: 请填写核算组织编号。", "1: 您没有核算组织编号OX的权限，请检查。"), log);
        log = importRows(row("A", "O1", ""), row("A", "O1", "CA3"), row("A", "O1", "CA3"));
        assertEquals(List.of("0: 请填写成本账簿编码。", "1: 成本账簿CA3，未维护本位币。", "2: 成本账簿CA3，未维护本位币。"), log);
        // All three rows fail, so no row is left.
        assertEquals(List.of(3, 0), List.of(logger.getFailed(), rows.size()));
        // Rows of two orgs throw instead of being logged.
        KDBizException stop = assertThrows(KDBizException.class, () -> importRows(row("A", "O1", "CA1"), row("A", "O2", "CA1")));
        assertEquals("数据的核算组织不是同一个，无法进行引入，请检查。", stop.getMessage());
    }

    @Test
    void submitRefusesBillOverOpeningPlusInput() {
        // Bill 1 needs M1 6 + 5 = 11, at most 11, and M2 version 88 needs 3, at most 3. Bill 2
        // needs 12 > 11. Bill 8 is in CA3, which has no balance.
        OperationResult result = check("submit", """
            [ { "id": 1, "billstatus": "A", "org": 100, "costaccount": 41,
                "entryentity": [ { "material": 81, "qty": 6 }, { "material": 81, "qty": 5 }, { "material": 82, "matversion": 88, "qty": 3 } ] },
              { "id": 2, "billstatus": "A", "org": 100, "costaccount": 41, "entryentity": [ { "material": 81, "qty": 12 } ] },
              { "id": 8, "org": 100, "costaccount": 43, "entryentity": [ { "material": 81, "qty": 1 } ] } ]""");
        // CA3 has no balance of M1, CA1's is not used for it
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of("材料“M1/Steel”的“期初及本期投入”的数据小于在产材料盘点数据。"), result.getBillErrors().get("2"));
        // The bill that passed moves on to status B, and the refused bill stays in A.
        assertEquals("B", stored(ENTITY, 1).getString("billstatus"));
        assertEquals("A", stored(ENTITY, 2).getString("billstatus"));
    }

    @Test
    void checkKeysByVersionUsesAmountSettingAndSkipsOnlyStagedSave() {
        // M2 without version has no balance; both materials over it are named
        OperationResult result = check("submit", """
            [ { "id": 3, "org": 100, "costaccount": 41, "entryentity": [ { "material": 82, "qty": 1 }, { "material": 81, "qty": 12 } ] } ]""");
        // M2 without a version does not match the version-88 balance. Its shortage and M1's 12 >
        // 11 are joined into one message, in either order.
        assertEquals(1, result.getBillErrors().get("3").size());
        assertTrue(result.getBillErrors().get("3").get(0).matches("材料(“M2/Copper”、“M1/Steel”|“M1/Steel”、“M2/Copper”)的.*"));
        // a save in status A is not checked, a bill in status B after it in the same save is
        result = check("save", """
            [ { "id": 4, "billstatus": "A", "org": 100, "costaccount": 41, "entryentity": [ { "material": 81, "qty": 99 } ] },
              { "id": 5, "billstatus": "B", "org": 100, "costaccount": 41, "entryentity": [ { "material": 81, "qty": 99 } ] } ]""");
        // Bill 4 in status A is skipped on save, but bill 5 in status B is checked: 99 > 11.
        assertEquals(List.of(4L), result.getSuccessPkIds());
        assertEquals(1, result.getBillErrors().get("5").size());
        // with the org's setting on amounts, the amounts are compared: 99 of 100 passes, quantity 99 is not looked at
        data("""
            { "aca_checksetting": [ { "id": 9, "org": 100, "checktype": "amount" } ] }""");
        // With the amount setting, bill 6's amount 99 is within M1's 100 despite quantity 99, and
        // bill 7's 101 is over it.
        result = check("submit", """
            [ { "id": 6, "org": 100, "costaccount": 41, "entryentity": [ { "material": 81, "qty": 99, "amount": 99 } ] },
              { "id": 7, "org": 100, "costaccount": 41, "entryentity": [ { "material": 81, "qty": 1, "amount": 101 } ] } ]""");
        assertEquals(List.of(6L), result.getSuccessPkIds());
        assertTrue(result.getBillErrors().containsKey("7"));
    }
}
