// Tests of saving WIP cost opening balances (aca_wipcostinit, save): WipCostInitOpValidator and the duplicate and
// process checks of WipCostInitSaveOp by the cost account's process mode.
package kd.macc.aca.opplugin.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.macc.aca.opplugin.HostTestSupport;
import standin.Store;

class WipCostInitSaveTest extends HostTestSupport {

    private static final String ENTITY = "aca_wipcostinit";

    /**
     * Structure rows 40 and 41 share order entry 5001 and sequence 0 but differ in operation and
     * cost centre, so the process tests can tell which entry a save matched by the cost centre
     * written back.
     */
    @BeforeEach
    void baseData() {
        // Book 10: product level, 11: process, 12: process cost centre. CO1's order 5001 has a structure, CO2's none.
        data("""
            { "bos_org": [ { "id": 100, "number": "O1" }, { "id": 101, "number": "F1" } ],
              "cal_bd_costaccount": [ { "id": 10, "number": "CA0" }, { "id": 11, "number": "CA1", "processcostmode": "process" },
                                      { "id": 12, "number": "CA2", "processcostmode": "costcenter" } ],
              "bos_costcenter": [ { "id": 20, "number": "CC1" }, { "id": 21, "number": "CC2" }, { "id": 22, "number": "CC3" } ],
              "cad_costobject": [ { "id": 30, "billno": "CO1", "probill": 5001 }, { "id": 31, "billno": "CO2", "probill": 5002 } ],
              "cad_processstructure": [ { "id": 40, "mftorderentryid": 5001, "processseq": "0", "oprno": "0010", "costcenter": 21 },
                                        { "id": 41, "mftorderentryid": 5001, "processseq": "0", "oprno": "0020", "costcenter": 22 } ],
              "cad_subelement": [ { "id": 50, "name": "Material", "type": "001" }, { "id": 51, "name": "Labour", "type": "002" } ],
              "bd_material": [ { "id": 60, "number": "M1" } ] }
            """);
    }

    /** A bill of org 100, production org 101 and cost centre 20 with one labour row; extra is more header JSON. */
    private static OperationResult save(long account, long costObject, String extra) {
        // extra goes in before entryentity with its own trailing comma, so an empty extra still
        // gives well-formed JSON; for example extra "oprno": "0020" yields ..., "costobject": 30,
        // "oprno": "0020", "entryentity": ....
        return operate("save", ENTITY, bill(ENTITY, String.format("""
            { "org": 100, "manuorg": 101, "costaccount": %d, "costcenter": 20, "costobject": %d, %s
              "entryentity": [ { "subelement": 51, "subamount": 40 } ] }
            """, account, costObject, extra.isEmpty() ? "" : extra + ",")));
    }

    /**
     * Puts a bill straight into the data set without running save, always for cost object 30 and
     * cost centre 20; extra supplies the billstatus, source, production org or process fields that
     * the duplicate checks read.
     */
    private static void storeBill(long id, long account, String extra) {
        data(String.format("""
            { "aca_wipcostinit": [ { "id": %d, "org": 100, "manuorg": 101, "costaccount": %d, "costcenter": 20,
                                     "costobject": 30, %s } ] }
            """, id, account, extra));
    }

    @Test
    void processModeSavesWithTheProcessEntryWrittenBack() {
        // Book 11 is in process mode: sequence 0 with operation 0020 matches structure row 41, so
        // the save writes back entry 41 and that row's cost centre 22.
        OperationResult result = save(11, 30, "\"processseq\": \"0\", \"oprno\": \"0020\"");
        assertTrue(result.isSuccess(), messages(result));
        JSONObject saved = stored(ENTITY, (Long) result.getSuccessPkIds().get(0));
        assertEquals(41L, saved.getLongValue("processentryid"));
        assertEquals(22L, saved.getLongValue("processcostcenter"));
    }

    @Test
    void validatorRefusesIncompleteHeadersAndRows() {
        // The header has no cost centre. Row 1 is a material-type sub-element with no material,
        // row 3 has no sub-element and row 4 repeats row 2. Row 5 differs from row 2 by
        // outsourcing type and row 6 differs from row 1 by its material, so neither is reported.
        OperationResult result = operate("save", ENTITY, bill(ENTITY, """
            { "org": 100, "costaccount": 10, "costobject": 30,
              "entryentity": [ { "subelement": 50 }, { "subelement": 51 }, { "subamount": 3 }, { "subelement": 51 },
                               { "subelement": 51, "outsourcetype": "1" }, { "subelement": 50, "submateriel": 60 } ] }
            """));
        assertFalse(result.isSuccess());
        // Header messages come before row messages, row messages follow row order, and the batch
        // summary line closes the list.
        assertEquals(String.join("\n", "成本中心不能为空。", "成本信息第1行成本子要素“Material”属性为物料，子项物料不能为空。",
                "成本信息第3行成本子要素不能为空。", "成本信息第4行与第2行的成本子要素、委外成本类型、子项物料、版本、辅助属性重复。",
                "Every bill failed its checks."), messages(result));
        // A bill that fails validation writes nothing to the store.
        assertTrue(Store.rows(ENTITY).isEmpty());
    }

    @Test
    void productLevelCancelsOnASubmittedOrAuditedDuplicate() {
        // Bill 700 is in status A, and bill 701 is in status C but came from the production stock
        // import, so neither blocks a book 10 save of the same combination.
        storeBill(700, 10, "\"billstatus\": \"A\"");
        storeBill(701, 10, "\"billstatus\": \"C\", \"source\": \"importmftstock\"");
        assertTrue(save(10, 30, "").isSuccess(), "staged and imported bills are no duplicates");
        // Bill 702 is submitted but has production org 0 instead of 101.
        storeBill(702, 10, "\"billstatus\": \"B\", \"manuorg\": 0");
        assertTrue(save(10, 30, "").isSuccess(), "another production org is no duplicate");
        // Bill 703 is submitted and matches org, production org, book, cost centre and cost
        // object, so the next save is cancelled.
        storeBill(703, 10, "\"billstatus\": \"B\"");
        OperationResult result = save(10, 30, "");
        assertFalse(result.isSuccess());
        assertEquals("系统中已存在相同的“核算组织+生产组织+成本账簿+成本中心+成本核算”对象组合。", result.getMessage());
    }

    @Test
    void processModeRules() {
        // A sequence without an operation is refused, and operation 0030 matches no structure row
        // of order 5001.
        assertEquals("序列号和工序号不能为空。", save(11, 30, "\"processseq\": \"0\"").getMessage());
        assertEquals("成本核算对象CO1、序列号0、工序号0030不存在。",
                save(11, 30, "\"processseq\": \"0\", \"oprno\": \"0030\"").getMessage());
        // Cost object 31 points at order 5002, which has no structure rows, so the process fields
        // may stay empty.
        assertTrue(save(11, 31, "").isSuccess(), "an order without a process structure needs no process");
        // An entry already chosen keeps it and takes its cost centre.
        OperationResult chosen = save(11, 30, "\"processseq\": \"0\", \"oprno\": \"0010\", \"processentryid\": 40");
        assertEquals(21L, stored(ENTITY, (Long) chosen.getSuccessPkIds().get(0)).getLongValue("processcostcenter"));
        // The same combination may exist once per process entry.
        storeBill(700, 11, "\"billstatus\": \"C\", \"processentryid\": 41");
        // Bill 700 occupies entry 41 (operation 0020), so operation 0010, which resolves to entry
        // 40, still saves, while 0020 collides.
        assertTrue(save(11, 30, "\"processseq\": \"0\", \"oprno\": \"0010\"").isSuccess());
        assertEquals("系统中已存在相同的“核算组织、生产组织、成本账簿、成本中心、成本核算、序列号、工序号”对象组合。",
                save(11, 30, "\"processseq\": \"0\", \"oprno\": \"0020\"").getMessage());
    }

    @Test
    void costCenterModeRules() {
        // Book 12 requires a process cost centre. Centre 20 (CC1) appears in no structure row of
        // order 5001, whose rows use 21 and 22.
        assertEquals("工序成本中心不能为空。", save(12, 30, "").getMessage());
        assertEquals("成本核算对象CO1工序成本中心CC1在“车间工序结构单”不存在。",
                save(12, 30, "\"processcostcenter\": 20").getMessage());
        storeBill(700, 12, "\"billstatus\": \"C\", \"processcostcenter\": 21");
        // Stored bill 700 holds process cost centre 21, so 22 saves and 21 collides.
        assertTrue(save(12, 30, "\"processcostcenter\": 22").isSuccess());
        assertEquals("系统中已存在相同的“核算组织、生产组织、成本账簿、成本中心、成本核算、工序成本中心”对象组合。",
                save(12, 30, "\"processcostcenter\": 21").getMessage());
    }
}
