// Tests of the unaudit operation of the material use collection bill (aca_matusecollect).
package kd.macc.aca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.macc.aca.opplugin.HostTestSupport;
import standin.Store;

class MatUseCollectUnAuditTest extends HostTestSupport {

    private static final String ENTITY = "aca_matusecollect";

    /** Cost account 200 is in period 301; 302 is an earlier period. */
    private static void base() {
        data("""
            { "cal_bd_costaccount": [ { "id": 200, "number": "CA1", "name": "Book 1" } ],
              "bd_period": [ { "id": 301, "number": "2026-03" }, { "id": 302, "number": "2026-02" } ],
              "cal_sysctrlentity": [ { "id": 1, "org": 100, "entry": [ { "costaccount": 200, "currentperiod": 301, "isenabled": "1" } ] } ],
              "bd_material": [ { "id": 7, "number": "M7", "name": "Steel" } ] }
            """);
    }

    /** An audited collection bill with entries id*10+1 and id*10+2. */
    private static void collect(long id, String appnum) {
        data("""
            { "aca_matusecollect": [ { "id": %d, "appnum": "%s", "costaccount": 200, "billstatus": "C",
              "entryentity": [ { "id": %d }, { "id": %d } ] } ] }
            """.formatted(id, appnum, id * 10 + 1, id * 10 + 2));
    }

    /** An allocation bill made from collect entry entryId. */
    private static void alloc(long id, long period, long entryId, String voucher) {
        data("""
            { "aca_matalloc": [ { "id": %d, "billno": "MA%d", "costaccount": 200, "period": %d, "appnum": "aca", "material": 7,
              "vouchernum": "%s", "srcmergeentry": [ { "srcmermatcollid": %d } ] } ] }
            """.formatted(id, id, period, voucher, entryId));
    }

    /** A cost-centre allocation of app appnum made from collect entry entryId. */
    private static void centerAlloc(long id, String appnum, long entryId, String voucher) {
        data("""
            { "cad_costcenteralloc": [ { "id": %d, "appnum": "%s", "costaccount": 200, "material": 7, "vouchernum": "%s",
              "srcbillentryentity": [ { "srcbillentryid": %d } ] } ] }
            """.formatted(id, appnum, voucher, entryId));
    }

    @Test
    void unauditDeletesCurrentAllocationsAndCostCenterAllocations() {
        base();
        collect(1, "aca");
        alloc(11, 301, 11, "");
        alloc(12, 301, 12, " ");
        alloc(13, 302, 11, "");
        alloc(14, 301, 99, "");
        centerAlloc(41, "aca", 11, "");
        centerAlloc(42, "sca", 12, "");
        OperationResult result = operate("unaudit", ENTITY, 1L);
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("A", stored(ENTITY, 1).getString("billstatus"));
        assertNull(Store.load("aca_matalloc", 11));
        assertNull(Store.load("aca_matalloc", 12));
        // An earlier period's bill and a bill of another collection stay.
        assertNotNull(Store.load("aca_matalloc", 13));
        assertNotNull(Store.load("aca_matalloc", 14));
        assertNull(Store.load("cad_costcenteralloc", 41));
        assertNotNull(Store.load("cad_costcenteralloc", 42));
        assertTrue(Store.rows("cad_costchangerec").isEmpty());
    }

    @Test
    void scaWritesChangeRecordPerDeletedAllocation() {
        base();
        collect(2, "sca");
        alloc(21, 301, 21, "");
        alloc(22, 301, 22, "");
        alloc(23, 302, 21, "");
        assertTrue(operate("unaudit", ENTITY, 2L).isSuccess());
        assertEquals(List.of(21L, 22L), Store.rows("cad_costchangerec").stream()
                .map(r -> r.getLong("srcbillid")).sorted().toList());
        Store.rows("cad_costchangerec").forEach(r -> {
            assertEquals("aca_matalloc", r.getString("billtype"));
            assertEquals("delete", r.getString("changetype"));
        });
        assertNull(Store.load("aca_matalloc", 21));
        assertNotNull(Store.load("aca_matalloc", 23));
    }

    @Test
    void voucherOnEitherAllocationRefusesUnaudit() {
        base();
        collect(1, "aca");
        collect(2, "aca");
        collect(3, "aca");
        // Bill 1: only its current allocation bill has a voucher.
        alloc(11, 301, 12, "V1");
        centerAlloc(41, "aca", 11, "");
        // Bill 2: only its cost-centre allocation has a voucher.
        centerAlloc(42, "aca", 21, "V2");
        // Bill 3: a voucher on an earlier period's bill and on another app's cost-centre allocation do not count.
        alloc(31, 302, 31, "V3");
        alloc(32, 301, 32, "");
        centerAlloc(43, "sca", 31, "V4");
        // The cost-centre check finds nothing for bills 1 and 3; the allocation bill check still runs.
        OperationResult result = operate("unaudit", ENTITY, 1L, 3L);
        assertEquals(List.of("不能反审核，成本账簿“CA1”下，物料“M7”对应材料耗用分配单已生成凭证。"),
                result.getBillErrors().get("1"));
        assertEquals(List.of(3L), result.getSuccessPkIds());
        assertEquals("C", stored(ENTITY, 1).getString("billstatus"));
        assertNotNull(Store.load("aca_matalloc", 11));
        assertNotNull(Store.load("cad_costcenteralloc", 41));
        result = operate("unaudit", ENTITY, 2L);
        assertEquals(List.of("不能反审核，成本账簿“CA1”下，物料“M7”对应成本中心间材料分配单已生成凭证。"),
                result.getBillErrors().get("2"));
        assertNotNull(Store.load("cad_costcenteralloc", 42));
        assertEquals("A", stored(ENTITY, 3).getString("billstatus"));
        assertNull(Store.load("aca_matalloc", 32));
        assertNotNull(Store.load("aca_matalloc", 31));
    }
}
