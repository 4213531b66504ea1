// Tests of the material use allocation bill (aca_matalloc): allocate, confirm, unconfirm and delete.
package kd.macc.aca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.macc.aca.opplugin.HostTestSupport;
import standin.Store;

/**
 * Exercises the allocate, confirm, unconfirm and delete operations of the material use allocation
 * bill. Each test loads shared master data with base(), stores bills with alloc(), runs one
 * operation over a list of bill ids, and then reads back the stored bills and related entities.
 * Bills are addressed by id, but errors are looked up by bill number "MA" plus the id, so alloc()
 * and has() must keep that same scheme. status() and rows() flatten stored state into short
 * strings, so one assertion can hold the expected result. Data stored earlier in a test stays for
 * the rest of it, so a later step sees every earlier record unless the test deletes it.
 */
class MatAllocTest extends HostTestSupport {

    private static final String ENTITY = "aca_matalloc";

    /** Allocated rows to cost objects 501 and 503, quantities 4 and 6. */
    private static final String ROWS = """
        , "allocstatus": "1", "entryentity": [
          { "costobejctentry": 501, "allocvalue": 4, "qty": 4, "elemententry": 800, "subelemententry": 900 },
          { "costobejctentry": 503, "allocvalue": 6, "qty": 6, "elemententry": 800, "subelemententry": 900 } ]""";

    /**
     * Book 10 is in period 1 (2 is earlier); material 700 is sub-element 900 of element 800 in org 100 (901 in another
     * org and in an expired combination, which alone lists 701); cost objects 501-503.
     */
    private static void base() {
        // Cost object 501 points to production bill 41, which the process cost test uses. Cost
        // object 502 has material 700, the same as the bill's material, which the confirm test
        // relies on. A standard value of 1 for all three cost objects in period 1 makes the split
        // even.
        data("""
            { "bos_org": [ { "id": 100, "name": "Org 1" }, { "id": 110, "name": "Factory 1" } ],
              "cal_bd_costaccount": [ { "id": 10, "name": "Book 1" } ],
              "bd_period": [ { "id": 1, "begindate": "2026-01-01", "enddate": "2026-01-31" }, { "id": 2 } ],
              "cal_sysctrlentity": [ { "id": 30, "entry": [ { "costaccount": 10, "currentperiod": 1, "isenabled": "1" } ] } ],
              "cad_costobject": [ { "id": 501, "billno": "CO1", "material": 701, "probill": 41 },
                                  { "id": 502, "billno": "CO2", "material": 700 }, { "id": 503, "billno": "CO3" } ],
              "cad_element": [ { "id": 800 } ], "cad_subelement": [ { "id": 900 } ],
              "cad_elementdetail": [ { "id": 910, "subelement": 900, "element": 800 } ],
              "aca_subelementandmat": [
                { "id": 918, "org": 101, "subelement": 901, "effectdate": "2026-01-01", "entryentity": [ { "material": 700 } ] },
                { "id": 919, "org": 100, "subelement": 901, "effectdate": "2025-01-01", "expdate": "2025-12-31",
                  "entryentity": [ { "material": 700 }, { "material": 701 } ] },
                { "id": 920, "org": 100, "subelement": 900, "effectdate": "2026-01-01", "entryentity": [ { "material": 700 } ] } ],
              "aca_stdvalue": [ { "id": 601, "costaccount": 10, "period": 1, "costdriver": "D1", "costobject": 501, "value": 1 },
                                { "id": 602, "costaccount": 10, "period": 1, "costdriver": "D1", "costobject": 502, "value": 1 },
                                { "id": 603, "costaccount": 10, "period": 1, "costdriver": "D1", "costobject": 503, "value": 1 },
                                { "id": 604, "costaccount": 10, "period": 2, "costdriver": "D1", "costobject": 501, "value": 1 } ] }
            """);
    }

    /** A stored bill of book 10; extra adds header fields (each after a comma) replacing those before. */
    private static void alloc(long id, String extra) {
        // Both id slots get the same value, so bill 3 is numbered MA3, which is the key has()
        // searches. A bill starts unallocated ("0") and saved ("A"), with use quantity 10 and
        // amount 100; the expected split rows are worked from these values.
        data("""
            { "aca_matalloc": [ { "id": %d, "billno": "MA%d", "org": 100, "costaccount": 10, "period": 1, "material": 700,
              "usetype": "public", "costdriver": "D1", "allocstatus": "0", "billstatus": "A", "appnum": "aca", "useqty": 10, "useamount": 100%s } ] }
            """.formatted(id, id, extra));
    }

    private static String status(long id) {
        // Joins allocation status and bill status, so "1A" means allocated but unconfirmed and
        // "2C" means confirmed with bill status C.
        JSONObject bill = stored(ENTITY, id);
        return bill.getString("allocstatus") + bill.getString("billstatus");
    }

    /** Each stored row as "costobject qty amount element subelement". */
    private static List<String> rows(long id) {
        List<String> rows = new ArrayList<>();
        // String.join renders a missing field as "null", so a row without a sub-element still
        // shows up and can be compared.
        for (Object o : stored(ENTITY, id).getJSONArray("entryentity")) {
            JSONObject r = (JSONObject) o;
            rows.add(String.join(" ", r.getString("costobejctentry"), r.getString("qty"), r.getString("amount"),
                    r.getString("elemententry"), r.getString("subelemententry")));
        }
        return rows;
    }

    private static void has(OperationResult result, long id, String fragment) {
        // Errors are joined with "|", so one fragment can span two adjacent messages. A bill with
        // no errors yields an empty string, which fails any non-empty fragment.
        String errors = String.join("|", result.getBillErrors().getOrDefault("MA" + id, List.of()));
        assertTrue(errors.contains(fragment), "MA" + id + ": " + errors);
    }

    @Test
    void allocateSplitsUseOverCostObjectsByStandardValue() {
        base();
        alloc(1, "");
        alloc(2, ", \"useqty\": 5, \"useamount\": 20");
        // Both bills are allocated in one call, over cost objects 501, 502 and 503, which share
        // standard value 1 for driver D1 in book 10, period 1.
        OperationResult result = operate("op_allocate", ENTITY, 1L, 2L);
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("1A", status(1));
        // The last row takes the remainder.
        assertEquals(List.of("501 3.3333 33.33 800 900", "502 3.3333 33.33 800 900", "503 3.3334 33.34 800 900"), rows(1));
        // For bill 2, 5 / 3 rounds up to 1.6667, so the last row gets 5 - 3.3334 = 1.6666, below
        // the others. The amounts are 20 / 3 = 6.67 twice, then 20 - 13.34 = 6.66.
        assertEquals(List.of("501 1.6667 6.67 800 900", "502 1.6667 6.67 800 900", "503 1.6666 6.66 800 900"), rows(2));
        // a material with no combination in effect gets no sub-element, and cannot be confirmed
        alloc(3, ", \"material\": 701");
        // Material 701 is listed only by combination 919, which expired before period 1.
        // Allocation therefore succeeds but leaves the sub-element empty.
        assertTrue(operate("op_allocate", ENTITY, 3L).isSuccess());
        has(operate("op_confirm", ENTITY, 3L), 3, "分配明细的第1行子要素不能为空");
    }

    @Test
    void allocateRefusesBillsThatMayNotBeAllocated() {
        base();
        alloc(1, "");
        alloc(2, ", \"costobject\": 501");
        alloc(3, ", \"usetype\": \"direct\"");
        alloc(4, ", \"alloctype\": \"manual\"");
        alloc(5, ", \"costdriver\": null");
        alloc(6, ", \"costcenter\": 999");
        alloc(7, ", \"period\": 2");
        alloc(8, ", \"allocstatus\": \"2\"");
        // Eight bills, each differing from bill 1 in one header field, go through a single call,
        // so one bill's refusal must not stop the others.
        OperationResult result = operate("op_allocate", ENTITY, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        // A cost object on the header and a direct use type are both refused as already allocated.
        has(result, 2, "MA2单据已完成分配");
        has(result, 3, "MA3单据已完成分配");
        has(result, 4, "手动分配");
        has(result, 5, "“分配标准”为空");
        has(result, 8, "已经确认分配结果");
        // No standard values for its cost centre: the algorithm gives a reason.
        has(result, 6, "分配失败。");
        has(result, 7, "“分配”失败：不允许对以前期间");
        // None of the refused bills 2 to 7 may have gained allocation rows.
        for (long id = 2; id <= 7; id++) {
            assertEquals(List.of(), rows(id));
        }
    }

    @Test
    void allocateStopsTheBatchOnFactoryCloseAndReport() {
        base();
        // Multi-factory makes the production organisation required, and the close record shuts
        // factory 110 for book 10 in period 1.
        data("""
            { "bos_org": [ { "id": 100, "name": "Org 1", "enablemultifactory": true } ],
              "aca_closeaccount": [ { "id": 50, "org": 100, "costaccount": 10, "manuorg": 110, "period": 1 } ] }
            """);
        alloc(1, ", \"manuorg\": 110");
        alloc(2, "");
        // Only bill 2's error is checked in this batch, so bill 1 is run again on its own below.
        has(operate("op_allocate", ENTITY, 1L, 2L), 2, "生产组织为空");
        has(operate("op_allocate", ENTITY, 1L), 1, "生产组织“Factory 1”组合下“当前期间”已关账");
        assertEquals(List.of(), rows(1));

        // Removing the close record lets bill 1 reach the process cost step.
        Store.delete("aca_closeaccount", List.of(50L));

        // Process cost: rows go on the first process; cost objects without one make the report fail.
        data("""
            { "cal_bd_costaccount": [ { "id": 10, "name": "Book 1", "processcostmode": "process" } ],
              "cad_processstructure": [ { "id": 71, "mftorderentryid": 41, "processseq": "2" },
                                        { "id": 72, "mftorderentryid": 41, "processseq": "1" } ] }
            """);
        // Cost object 502 has no production bill, so the operation fails and points to the
        // allocation report, yet the rows are still stored.
        has(operate("op_allocate", ENTITY, 1L), 1, "分配失败，请查看分配报告。");
        // The first row, for cost object 501, goes to process 72 because its sequence "1" comes
        // before the "2" of process 71, whatever their stored order.
        assertEquals(72L, stored(ENTITY, 1).getJSONArray("entryentity").getJSONObject(0).getLongValue("processentry"));
        // The first report row carries status "0" and a message naming CO2, the cost object with
        // no production bill.
        DynamicObject report = Store.rows("cad_allocreport").get(0);
        assertEquals("0", report.getString("status"));
        assertTrue(report.getString("message").contains("CO2"));
    }

    @Test
    void confirmPushesCarryBillAndUnconfirmRemovesIt() {
        base();
        // Bill 1 is stored already allocated with ROWS; with appnum eca, confirm pushes a cost
        // carry bill.
        alloc(1, ROWS + ", \"appnum\": \"eca\"");
        OperationResult result = operate("op_confirm", ENTITY, 1L);
        assertTrue(result.isSuccess(), messages(result));
        // Confirm sets allocation status 2, bill status C and an audit date, and the carry bill
        // records bill 1 as its source.
        assertEquals("2C", status(1));
        assertNotNull(stored(ENTITY, 1).get("auditdate"));
        assertEquals(List.of(1L), Store.rows("eca_costcarrybill").stream().map(c -> c.getLong("srcbillid")).toList());

        // Unconfirm returns the bill to "1A" and deletes the pushed carry bill.
        result = operate("op_unconfirm", ENTITY, 1L);
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("1A", status(1));
        assertTrue(Store.rows("eca_costcarrybill").isEmpty());
    }

    @Test
    void confirmRefusesBillsThatFailItsChecks() {
        base();
        data("""
            { "bos_billtype": [ { "id": 60, "number": "cal_costadjust_subentity" } ],
              "aca_closeaccount": [ { "id": 50, "org": 100, "costaccount": 10, "manuorg": 110, "period": 1 } ] }
            """);
        // In the zero row, row 2 has value 0 and quantity 0, and use quantity is 4. The total 4 +
        // 0 matches, so only the empty-row check can refuse bill 4.
        String zeroRow = ROWS.replace("\"allocvalue\": 6, \"qty\": 6", "\"allocvalue\": 0, \"qty\": 0") + ", \"useqty\": 4";
        // Quantities 4 + 5 = 9 do not match use quantity 10.
        alloc(1, ROWS.replace("\"qty\": 6", "\"qty\": 5"));
        alloc(2, ROWS.replace("\"qty\": 6", "\"qty\": 5") + ", \"isreturnitem\": true");
        // Replacing 503 with 502 puts row 2 on cost object 502, whose material 700 is the bill's
        // own material.
        alloc(3, ROWS.replace("503", "502"));
        alloc(4, zeroRow);
        alloc(5, zeroRow + ", \"srcbilltype\": 60");
        // Only row 2's element and sub-element are replaced, by sub-element 0. Both checks fire,
        // and their messages meet at the "|" that has() inserts.
        alloc(6, ROWS.replace("\"elemententry\": 800, \"subelemententry\": 900 } ]", "\"subelemententry\": 0 } ]"));
        // The only quoted "1" in ROWS is the allocation status, so bill 7 is already confirmed.
        alloc(7, ROWS.replace("\"1\"", "\"2\""));
        alloc(8, ROWS + ", \"period\": 2");
        // Production organisation 110 is closed for period 1 by the close record stored above.
        alloc(9, ROWS + ", \"manuorg\": 110");
        OperationResult result = operate("op_confirm", ENTITY, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L);
        has(result, 1, "数量合计≠领用数量");
        // A return bill is checked for its quantities too.
        has(result, 2, "数量合计≠领用数量");
        has(result, 3, "第2行所属产品与物料信息.物料名称相同");
        has(result, 4, "第2行分配数量或分配标准值不能为空");
        has(result, 6, "第2行要素不能为空。|分配确认失败。分配明细的第2行子要素不能为空");
        has(result, 7, "非分配状态");
        has(result, 8, "“确认”失败：不允许对以前期间");
        has(result, 9, "已关账");
        // A row from a cost adjustment may have neither quantity nor value.
        assertEquals(List.of(5L), result.getSuccessPkIds());
        assertEquals("2C", status(5));
    }

    @Test
    void unconfirmRefusesVoucheredOrUnconfirmedBills() {
        base();
        // Bill 1 is confirmed but has voucher V1. Bill 2 is only allocated. Bill 3 is confirmed,
        // and its carry bill 81 has voucher V2.
        alloc(1, ROWS + ", \"allocstatus\": \"2\", \"vouchernum\": \"V1\"");
        alloc(2, ROWS);
        alloc(3, ROWS + ", \"allocstatus\": \"2\", \"appnum\": \"eca\"");
        data("""
            { "eca_costcarrybill": [ { "id": 81, "srcbillid": 3, "srcbillno": "MA3", "billtype": "aca_matalloc", "vouchernum": "V2" } ] }
            """);
        OperationResult result = operate("op_unconfirm", ENTITY, 1L, 2L, 3L);
        has(result, 1, "已经生成了凭证");
        has(result, 2, "非已确认状态");
        has(result, 3, "单据编号MA3下游成本结转单已经生成凭证");
        assertEquals(List.of(), result.getSuccessPkIds());
        // The refusal leaves the downstream carry bill in place.
        assertNotNull(Store.load("eca_costcarrybill", 81));
    }

    @Test
    void deleteRefusesAndRemovesOpenCarryBills() {
        base();
        alloc(1, ", \"appnum\": \"eca\"");
        alloc(2, ", \"period\": 2");
        alloc(3, ROWS + ", \"allocstatus\": \"2\"");
        alloc(4, ", \"vouchernum\": \"V1\"");
        alloc(5, "");
        // Bill 1 has two carry bills: 81 with a blank voucher and 82 with V9. Bill 5 has no
        // voucher number of its own, but a gl_voucher row names it as source.
        data("""
            { "gl_voucher": [ { "id": 90, "sourcebill": 5 } ],
              "eca_costcarrybill": [ { "id": 81, "srcbillid": 1, "billtype": "aca_matalloc", "vouchernum": " " },
                                     { "id": 82, "srcbillid": 1, "billtype": "aca_matalloc", "vouchernum": "V9" },
                                     { "id": 83, "srcbillid": 3, "billtype": "aca_matalloc", "vouchernum": " " } ] }
            """);
        OperationResult result = operate("delete", ENTITY, 1L, 2L, 3L, 4L, 5L);
        // Only bill 1 is deleted. Of its carry bills only 81, with a blank voucher, goes; 82, with
        // V9, stays and does not block the delete. Carry bill 83 stays because bill 3 is refused.
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertNull(Store.load(ENTITY, 1));
        assertNull(Store.load("eca_costcarrybill", 81));
        assertNotNull(Store.load("eca_costcarrybill", 82));
        assertNotNull(Store.load("eca_costcarrybill", 83));
        has(result, 2, "删除失败：不允许对以前期间");
        has(result, 3, "已经确认分配结果");
        has(result, 4, "已生成了凭证");
        // Bills 4 and 5 get the same refusal, one from its own voucher number and one from the
        // gl_voucher source link.
        has(result, 5, "已生成了凭证");
    }
}
