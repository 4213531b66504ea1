// Tests of the voucher checks: createvoucher/deletevoucher of aca_matalloc, createvoucher of aca_finishcosttransfer.
package kd.macc.aca.opplugin.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.macc.aca.opplugin.HostTestSupport;

/**
 * There is no per-test setup beyond the base class reset. Each test calls base and then stores its
 * own bills and records.
 */
class VoucherCheckTest extends HostTestSupport {

    /** Cost accounts 200 and 202 of org 100 are in period 301; 302 is an earlier period. */
    private static void base() {
        // Account 201 gets no cal_sysctrlentity entry, so it has no current period.
        data("""
            { "bos_org": [ { "id": 100, "number": "O1", "name": "Org 1" } ],
              "cal_bd_costaccount": [ { "id": 200, "number": "CA1", "name": "Book 1" }, { "id": 201, "number": "CA2", "name": "Book 2" },
                                      { "id": 202, "number": "CA3", "name": "Book 3" } ],
              "bd_period": [ { "id": 301, "number": "2026-03" }, { "id": 302, "number": "2026-02" } ],
              "cal_sysctrlentity": [ { "id": 1, "org": 100, "entry": [ { "costaccount": 200, "currentperiod": 301, "isenabled": "1" },
                                                                    { "costaccount": 202, "currentperiod": 301, "isenabled": "1" } ] } ] }
            """);
    }

    /** A stored allocation bill of cost account 200; extra is more JSON fields. */
    private static void alloc(long id, long period, String status, long source, String extra) {
        // The bill number is MA plus the id, which errors looks up. The extra JSON follows
        // sourcebillid, so it must be empty or start with a comma.
        data("""
            { "aca_matalloc": [ { "id": %d, "billno": "MA%d", "org": 100, "costaccount": 200, "period": %d,
              "allocstatus": "%s", "sourcebillid": %d %s } ] }
            """.formatted(id, id, period, status, source, extra));
    }

    /** A cost record of business bill bizbillid with the given entry count. */
    private static void record(long id, long bizbillid, boolean fiVoucher, int entries) {
        // The entries are empty objects joined by commas, for example "{},{}" for 2. That entry
        // count is what allocation bills on the same source are counted against.
        data("""
            { "cal_costrecord_subentity": [ { "id": %d, "billno": "CR%d", "bizbillid": %d, "costaccount": 200, "calorg": 100,
              "datatype": "B", "isfivoucher": %s, "entry": [ %s ] } ] }
            """.formatted(id, id, bizbillid, fiVoucher, String.join(",", Collections.nCopies(entries, "{}"))));
    }

    /** A collection bill of business bill source with one entry 7000+id. */
    private static void collect(long id, long source) {
        // collect(1, 503) gives entry 7001. A merged allocation bill names that entry in
        // srcmergeentry, which links it to source 503 and cost record 603.
        data("""
            { "aca_matusecollect": [ { "id": %d, "costaccount": 200, "sourcebillid": %d, "entryentity": [ { "id": %d } ] } ] }
            """.formatted(id, source, 7000 + id));
    }

    /**
     * Returns null for a bill without errors, which the finish-cost test relies on.
     */
    private static List<String> errors(OperationResult result, String billno) {
        return result.getBillErrors().get(billno);
    }

    @Test
    void createVoucherRefusesByPeriodStatusCountVoucherNumberAndMergedBill() {
        base();
        // Sources 500 and 501 each have two cost record entries. Source 503's record already has a
        // voucher.
        record(601, 500, false, 2);
        record(602, 501, false, 2);
        record(603, 503, true, 1);
        collect(1, 503);
        // MA11 sits in the earlier period 302, and MA12's status is 1 rather than the confirmed 2.
        alloc(11, 302, "1", 0, "");
        alloc(12, 301, "1", 0, "");
        alloc(13, 301, "2", 0, ", \"vouchernum\": \"V1\"");
        // Source 500 has two entries but only MA14 points at it, so the counts differ.
        alloc(14, 301, "2", 500, "");
        alloc(15, 301, "2", 501, "");
        alloc(16, 301, "2", 501, "");
        // MA17 reaches cost record 603 through collect entry 7001, and that record already has a
        // voucher.
        alloc(17, 301, "2", 0, ", \"srcmergeentry\": [ { \"srcmermatcollid\": 7001 } ]");
        OperationResult result = operate("createvoucher", "aca_matalloc", 11L, 12L, 13L, 14L, 15L, 16L, 17L);
        assertEquals(List.of("单据“MA11”非成本账簿当前期间，不能生成凭证。"), errors(result, "MA11"));
        assertEquals(List.of("单据“MA12”的分配状态不是已确认状态，不能生成凭证。"), errors(result, "MA12"));
        assertEquals(List.of("单据“MA13”已生成凭证，不允许重复生成。"), errors(result, "MA13"));
        assertEquals(List.of("单据“MA14”对应源单的分配单总数与源单分录数不相等，不能生成凭证。"), errors(result, "MA14"));
        assertEquals(List.of("单据“MA17”对应的核算成本记录已生成凭证，不允许重复生成。"), errors(result, "MA17"));
        // Two bills on a source of two cost record entries match.
        assertEquals(List.of(15L, 16L), result.getSuccessPkIds());

        // With matAllocVhSyncCal other than "1" neither counts nor cost record vouchers are checked.
        data("""
            { "cad_bgparam": [ { "id": 1, "key": "matAllocVhSyncCal", "value": "0" } ] }
            """);
        // MA13 is still refused for its own voucher number. Only the count and cost record checks
        // are turned off.
        result = operate("createvoucher", "aca_matalloc", 13L, 14L, 17L);
        assertEquals(List.of(14L, 17L), result.getSuccessPkIds());
    }

    @Test
    void deleteVoucherRefusesCostRecordsWithVouchers() {
        base();
        // All three records carry vouchers. Only the cal_voucher rows of source C decide the
        // refusal.
        record(601, 500, true, 1);
        record(602, 501, true, 1);
        record(603, 503, true, 1);
        collect(1, 503);
        data("""
            { "cal_voucher": [ { "id": 9001, "costrecordid": 601, "vouchersource": "C" },
                               { "id": 9002, "costrecordid": 602, "vouchersource": "E" },
                               { "id": 9003, "costrecordid": 603, "vouchersource": "C" } ] }
            """);
        // MA11 maps to record 601 with a C voucher and is refused. MA12 maps to 602, whose voucher
        // is of source E, so it passes.
        alloc(11, 301, "2", 500, "");
        alloc(12, 301, "2", 501, "");
        alloc(13, 302, "2", 0, "");
        alloc(14, 301, "2", 0, ", \"srcmergeentry\": [ { \"srcmermatcollid\": 7001 } ]");
        // a bill and cost record of another cost account in the same batch
        data("""
            { "cal_costrecord_subentity": [ { "id": 604, "bizbillid": 504, "costaccount": 202, "calorg": 100, "datatype": "B",
                                              "isfivoucher": true } ],
              "cal_voucher": [ { "id": 9004, "costrecordid": 604, "vouchersource": "C" } ],
              "aca_matalloc": [ { "id": 18, "billno": "MA18", "org": 100, "costaccount": 202, "period": 301, "sourcebillid": 504 } ] }
            """);
        // MA18 is of account 202 and is checked against its own record 604 in the same batch.
        OperationResult result = operate("deletevoucher", "aca_matalloc", 11L, 12L, 13L, 14L, 18L);
        assertEquals(List.of("凭证删除失败，单据“MA11”已在核算成本记录生成凭证。"), errors(result, "MA11"));
        assertEquals(List.of("单据“MA13”非成本账簿当前期间，不能删除凭证。"), errors(result, "MA13"));
        assertEquals(List.of("凭证删除失败，单据“MA14”已在核算成本记录生成凭证。"), errors(result, "MA14"));
        assertEquals(List.of("凭证删除失败，单据“MA18”已在核算成本记录生成凭证。"), errors(result, "MA18"));
        // A voucher of source "E" does not count.
        assertEquals(List.of(12L), result.getSuccessPkIds());

        data("""
            { "cad_bgparam": [ { "id": 1, "key": "matAllocVhSyncCal", "value": "0" } ] }
            """);
        // With the parameter off, MA11 and MA14 pass, but MA13 is still refused for its period.
        result = operate("deletevoucher", "aca_matalloc", 11L, 13L, 14L);
        assertEquals(List.of(11L, 14L), result.getSuccessPkIds());
    }

    @Test
    void finishCostTransferCreateVoucherRules() {
        base();
        // These cost records use isvoucher. FT5's record is of data type A, and FT6's record has
        // another bill number.
        data("""
            { "cal_costrecord_subentity": [
                { "id": 601, "billno": "FT4", "bizbillid": 800, "costaccount": 200, "datatype": "B", "isvoucher": true },
                { "id": 602, "billno": "FT5", "bizbillid": 801, "costaccount": 200, "datatype": "A", "isvoucher": true },
                { "id": 603, "billno": "OTHER", "bizbillid": 802, "costaccount": 200, "datatype": "B", "isvoucher": true },
                { "id": 604, "billno": "FT7", "bizbillid": 803, "costaccount": 202, "datatype": "B", "isvoucher": true } ],
              "aca_finishcosttransfer": [
                { "id": 1, "billno": "FT1", "org": 100, "costaccount": 200, "period": 302, "sourcebill": 810 },
                { "id": 2, "billno": "FT2", "org": 100, "costaccount": 201, "period": 301, "sourcebill": 811 },
                { "id": 3, "billno": "FT3", "org": 100, "costaccount": 200, "period": 301, "sourcebill": 812, "vouchernum": "V1" },
                { "id": 4, "billno": "FT4", "org": 100, "costaccount": 200, "period": 301, "sourcebill": 800 },
                { "id": 5, "billno": "FT5", "org": 100, "costaccount": 200, "period": 301, "sourcebill": 801 },
                { "id": 6, "billno": "FT6", "org": 100, "costaccount": 200, "period": 301, "sourcebill": 802 },
                { "id": 7, "billno": "FT7", "org": 100, "costaccount": 202, "period": 301, "sourcebill": 803 } ] }
            """);
        // bills of both cost accounts are checked against their cost records
        OperationResult result = operate("createvoucher", "aca_finishcosttransfer", 1L, 2L, 3L, 4L, 5L, 6L, 7L);
        assertEquals(List.of("单据“FT1”非成本账簿当前期间，不能生成凭证。"), errors(result, "FT1"));
        // A cost account without an enabled current period is refused too.
        assertEquals(List.of("单据“FT2”非成本账簿当前期间，不能生成凭证。"), errors(result, "FT2"));
        assertEquals(List.of("单据“FT3”已生成凭证，不允许重复生成。"), errors(result, "FT3"));
        assertEquals(List.of("单据“FT4”对应的核算成本记录已生成凭证，不允许重复生成。"), errors(result, "FT4"));
        assertEquals(List.of("单据“FT7”对应的核算成本记录已生成凭证，不允许重复生成。"), errors(result, "FT7"));
        // Records of data type "A" and records of another bill number do not refuse.
        assertNull(errors(result, "FT5"));
        // Only FT5 and FT6 pass. A record must have data type B and the bill's own number to
        // refuse a bill.
        assertEquals(List.of(5L, 6L), result.getSuccessPkIds());
    }
}
