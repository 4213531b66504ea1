// Tests of the product (aca_proallocstd) and joint-product (aca_projoinallocstd) allocation standards.
package kd.macc.aca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.macc.aca.opplugin.HostTestSupport;

/**
 * Exercises the save, submit, unaudit and audit checks of the product allocation standard and the
 * save checks of the joint-product standard. Master data is stored before every test. Each test
 * then builds bills from JSON with bill() or std(), or stores them with data(), runs an operation
 * over a batch, and matches each bill's errors by bill number with assertErrors. Some checks
 * cancel a whole save and are read from getMessage instead of from per-bill errors.
 * Process-costing rules apply only to bills on book 300, so a bill without a costaccount is judged
 * by the other rules.
 */
class ProAllocStdTest extends HostTestSupport {

    private static final String STD = "aca_proallocstd";
    private static final String JOINT = "aca_projoinallocstd";

    // book 300 costs by process (a bill without a book by product); cost centre 200 costs by work order, 201 not;
    // 11 and 13 (no org) are material sub-elements, 12 is not, 14 belongs to another org
    @BeforeEach
    void baseData() {
        // Rule 81 gives cost centre 200 method "1" and rule 82 gives cost centre 201 method "2".
        // The audit test later overwrites rule 82 with method "1".
        data("""
            { "bos_org": [ { "id": 100 }, { "id": 101 } ],
              "cal_bd_costaccount": [ { "id": 300, "processcostmode": "process" } ],
              "bos_costcenter": [ { "id": 200, "name": "W1" }, { "id": 201, "name": "W2" } ],
              "cad_costobjectrule": [ { "id": 81, "org": 100, "costcenter": 200, "calmethod": "1" },
                                      { "id": 82, "org": 100, "costcenter": 201, "calmethod": "2" } ],
              "bd_operation": [ { "id": 51 }, { "id": 52 } ], "bd_workstation": [ { "id": 61 } ],
              "cad_costdriver": [ { "id": 41 } ], "cad_costtype": [ { "id": 71 }, { "id": 72 } ],
              "cad_subelement": [ { "id": 11, "name": "Steel", "type": "001", "org": 100 }, { "id": 12, "name": "Labour", "type": "002", "org": 100 },
                                  { "id": 13, "name": "Paint", "type": "001" }, { "id": 14, "name": "Wood", "type": "001", "org": 101 } ] }
            """);
    }

    /**
     * Builds a product-standard bill object from JSON for passing to operate().
     */
    private static DynamicObject std(String json) {
        return bill(STD, json);
    }

    /** The bill's errors are as many as the parts, and each part is in one of them; no part: no error. */
    private static void assertErrors(OperationResult result, String billno, String... parts) {
        List<String> errors = result.getBillErrors().getOrDefault(billno, List.of());
        // The equal count forbids extra errors. One error can contain several parts, so the count
        // is also what makes a part listed twice need two separate errors.
        assertEquals(parts.length, errors.size(), billno + ": " + errors);
        for (String part : parts) {
            assertTrue(errors.stream().anyMatch(e -> e.contains(part)), billno + " lacks " + part + ": " + errors);
        }
    }

    @Test
    void saveKeepsOnlyTheChosenProcessFieldAndRowsOfOneCostCentreOnTwoOperations() {
        // Book 300 costs by process and operation is the chosen process field, so the two rows of
        // cost centre 200 differ by operation and may both stay.
        OperationResult result = operate("save", STD, std("""
            { "billno": "S1", "org": 100, "costaccount": 300, "processsettings": "OPROPERATION",
              "allocentry": [ { "costcenter": 200, "oproperation": 51, "workstation": 61, "oprdescription": "cut" },
                              { "costcenter": 200, "oproperation": 52 } ] }"""));
        assertTrue(result.isSuccess(), messages(result));
        JSONArray rows = stored(STD, (Long) result.getSuccessPkIds().get(0)).getJSONArray("allocentry");
        assertEquals(2, rows.size());
        assertEquals(51L, rows.getJSONObject(0).getLongValue("oproperation"));
        // Save drops the workstation and blanks the description, keeping only the field that the
        // process setting names.
        assertNull(rows.getJSONObject(0).get("workstation"));
        assertEquals("", rows.getJSONObject(0).getString("oprdescription"));
    }

    @Test
    void saveRefusesRepeatedDimensionAndProcessOnlySettings() {
        OperationResult result = operate("save", STD,
                std("""
                { "billno": "P-DIM", "org": 100, "costaccount": 300, "processsettings": "OPROPERATION", "allocentry": [
                  { "costcenter": 200, "oproperation": 51 }, { "costcenter": 200, "oproperation": 52, "costdriver": "2" },
                  { "costcenter": 200, "oproperation": 51, "costdriver": "3" } ] }"""),
                // outside process costing the process field is no part of the dimension
                std("""
                { "billno": "D-DIM", "org": 100, "processsettings": "OPROPERATION", "allocentry": [
                  { "costcenter": 200, "oproperation": 51 }, { "costcenter": 200, "oproperation": 52, "costdriver": "2" } ] }"""),
                std("""
                { "billno": "P-FIX", "org": 100, "costaccount": 300, "allocentry": [ { "costcenter": 200, "costdriver": "6", "calmethod": "1" },
                  { "costcenter": 201, "costdriver": "6", "calmethod": "1" } ] }"""),
                std("""
                { "billno": "P-45", "org": 100, "costaccount": 300, "allocentry": [ { "costcenter": 200,
                  "productsubentry": [ { "subelement": 11, "costdriverdetail": "4" }, { "subelement": 13, "costdriverdetail": "4" },
                                       { "subelement": 12, "costdriverdetail": "5" } ] } ] }"""));
        // Rows 1 and 3 share cost centre 200 and operation 51. A different cost driver does not
        // separate them, so row 3 is reported and row 2 is not.
        assertErrors(result, "P-DIM", "第3行出现重复设置分配标准");
        // Without a book the bill is not under process costing, so operations 51 and 52 are
        // ignored and row 2 repeats row 1's cost centre.
        assertErrors(result, "D-DIM", "第2行出现重复设置分配标准");
        // Both rows use calculation method "1", yet P-FIX must get exactly one error.
        assertErrors(result, "P-FIX", "不能设置计算方式“固定值”");
        // Details 4 and 5 each draw one error under process costing. Non-material sub-element 12
        // with detail 5 adds no further save error.
        assertErrors(result, "P-45", "开启工序成本时，不能设置“在产成本按材料盘点计算”", "开启工序成本时，不能设置“完工成本按成本BOM计算”");

        // the option unauditsave skips these checks
        OperateOption option = OperateOption.create();
        // With unauditsave set, the same fixed-method row that P-FIX was refused for is saved.
        option.setVariableValue("unauditsave", "true");
        assertTrue(operate("save", STD, option, new Object[] {std("""
            { "billno": "P-FIX2", "org": 100, "costaccount": 300, "allocentry": [ { "costcenter": 200, "costdriver": "6", "calmethod": "1" } ] }""")})
                .isSuccess());
    }

    @Test
    void saveDetail4MustCoverTheOrgsMaterialSubElementsOnly() {
        OperationResult result = operate("save", STD,
                std("""
                { "billno": "NOTMAT", "org": 100, "allocentry": [ { "costcenter": 200,
                  "productsubentry": [ { "subelement": 11, "costdriverdetail": "4" }, { "subelement": 13, "costdriverdetail": "4" },
                                       { "subelement": 12, "costdriverdetail": "4" } ] } ] }"""),
                std("""
                { "billno": "PART", "org": 100, "allocentry": [ { "costcenter": 200,
                  "productsubentry": [ { "subelement": 11, "costdriverdetail": "4" }, { "subelement": 13, "costdriverdetail": "1" } ] } ] }"""),
                // sub-element 14 of another org is not required
                std("""
                { "billno": "FULL", "org": 100, "allocentry": [ { "costcenter": 200,
                  "productsubentry": [ { "subelement": 11, "costdriverdetail": "4" }, { "subelement": 13, "costdriverdetail": "4" } ] } ] }"""));
        // Sub-element 12 has type "002", unlike the "001" of 11 and 13, so detail 4 on it is
        // refused.
        assertErrors(result, "NOTMAT", "成本子要素属性不等于物料的");
        // Sub-element 11 has detail 4 but 13 has detail 1, so the org's material sub-elements are
        // not set alike.
        assertErrors(result, "PART", "未统一设置“在产成本按材料盘点计算”");
        // Sub-elements 11 (org 100) and 13 (no org) together make the full set required for org
        // 100.
        assertErrors(result, "FULL");
    }

    @Test
    void saveCancelsOnARepeatedBillOrSubEntryRow() {
        data("""
            { "aca_proallocstd": [ { "id": 900, "billno": "OLD", "org": 100 } ] }""");
        // A repeated bill number cancels the whole save with one message, so each case is read
        // from getMessage. The first case repeats the stored OLD on billno and org, neither having
        // a book, and the valid NEW in the same batch does not rescue it.
        String repeated = "已存在billno、costaccount、org相同的单据“%s”，不允许重复。";
        // a repeat of a stored bill, or of another bill of the batch, cancels the whole save
        assertEquals(repeated.formatted("OLD"), operate("save", STD, std("""
            { "billno": "OLD", "org": 100 }"""), std("""
            { "billno": "NEW", "org": 100, "costaccount": 300 }""")).getMessage());
        // Two NEW bills in one batch clash with each other even though neither is stored yet.
        assertEquals(repeated.formatted("NEW"), operate("save", STD, std("""
            { "billno": "NEW", "org": 100, "costaccount": 300 }"""), std("""
            { "billno": "NEW", "org": 100, "costaccount": 300 }""")).getMessage());
        // Sub-rows 1 and 2 share sub-element 12 and detail "1", so sub-row 2 of entry row 1 is
        // refused.
        assertEquals("分录第1行的子分录第2行与第1行的costdriverdetail、subelement相同，不允许重复。", operate("save", STD, std("""
            { "billno": "SUB", "org": 100, "allocentry": [ { "costcenter": 200, "costdriver": "1", "productsubentry": [
              { "subelement": 12, "costdriverdetail": "1" }, { "subelement": 12, "costdriverdetail": "1" } ] } ] }""")).getMessage());
    }

    @Test
    void submitRefusesProcessRepeatsAndIncompleteDriversWhichSaveAndUnauditLetPass() {
        // PSET has a process setting but no book. REP is audited and has two rows on cost centre
        // 200 with operation 51. DRV uses value "6" on its row and on its detail, with no driver
        // or method filled in.
        data("""
            { "aca_proallocstd": [
                { "id": 1, "billno": "PSET", "org": 100, "processsettings": "OPROPERATION" },
                { "id": 2, "billno": "REP", "org": 100, "costaccount": 300, "processsettings": "OPROPERATION", "billstatus": "C", "allocentry": [
                  { "costcenter": 200, "oproperation": 51 }, { "costcenter": 200, "oproperation": 51, "costdriver": "2" } ] },
                { "id": 3, "billno": "DRV", "org": 100, "allocentry": [
                  { "costcenter": 200, "costdriver": "6", "productsubentry": [ { "subelement": 12, "costdriverdetail": "6" } ] } ] } ] }""");
        // Save reports no error for PSET and DRV, and unaudit moves REP from C to A without
        // checking its repeat.
        assertTrue(operate("save", STD, 1L, 3L).getBillErrors().isEmpty());
        assertTrue(operate("unaudit", STD, 2L).isSuccess());
        assertEquals("A", stored(STD, 2L).getString("billstatus"));

        // Submit runs the checks that save and unaudit let pass, and refuses all three bills.
        OperationResult result = operate("submit", STD, 1L, 2L, 3L);
        assertErrors(result, "PSET", "成本账簿未开启“核算工序成本”");
        assertErrors(result, "REP", "分配标准第2行成本中心+工序在第1行已经配置过");
        // DRV gets four errors: the missing driver and the missing method, once for row 1 and once
        // for its first detail row.
        assertErrors(result, "DRV", "第1行，综合分配标准为“自定义”时需要填写成本动因", "第1行，综合分配标准为“自定义”时需要填写计算方式",
                "第1行，成本子要素明细第1行。明细项分配标准为“自定义”时需要填写成本动因", "第1行，成本子要素明细第1行，明细项分配标准为“自定义”时需要填写计算方式");
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void auditChecksDetails3And5() {
        data("""
            { "aca_proallocstd": [
                { "id": 1, "billno": "OK", "org": 100, "allocentry": [ { "costcenter": 200,
                  "productsubentry": [ { "subelement": 11, "costdriverdetail": "3" }, { "subelement": 13, "costdriverdetail": "3" } ] } ] },
                { "id": 2, "billno": "BAD3", "org": 100, "allocentry": [ { "costcenter": 201,
                  "productsubentry": [ { "subelement": 11, "costdriverdetail": "3" }, { "subelement": 12, "costdriverdetail": "3" } ] } ] },
                { "id": 3, "billno": "NOCC", "org": 100, "allocentry": [ { "costdriver": "1",
                  "productsubentry": [ { "subelement": 11, "costdriverdetail": "3" }, { "subelement": 13, "costdriverdetail": "3" } ] } ] },
                { "id": 4, "billno": "BAD5", "org": 100, "allocentry": [ { "costcenter": 201,
                  "productsubentry": [ { "subelement": 11, "costdriverdetail": "5", "costtype": 71 }, { "subelement": 12, "costdriverdetail": "5" } ] } ] },
                { "id": 5, "billno": "MIX5", "org": 100, "allocentry": [
                  { "costcenter": 201, "productsubentry": [ { "subelement": 11, "costdriverdetail": "5", "costtype": 71 },
                                                                             { "subelement": 13, "costdriverdetail": "5", "costtype": 71 } ] },
                  { "costcenter": 200, "productsubentry": [ { "subelement": 11, "costdriverdetail": "5", "costtype": 72 },
                                                                             { "subelement": 13, "costdriverdetail": "5", "costtype": 71 } ] } ] } ] }""");
        // OK uses cost centre 200 (work-order method) with detail 3 on both material sub-elements
        // of org 100, so it is audited to C.
        OperationResult result = operate("audit", STD, 1L, 2L, 3L, 4L, 5L);
        assertErrors(result, "OK");
        assertEquals("C", stored(STD, 1L).getString("billstatus"));
        // The cost-centre message is listed twice, so two separate errors must carry it. Labour is
        // not a material, and Steel is flagged as already set.
        assertErrors(result, "BAD3", "成本中心“W2”成本计算方法不为“工单成本”", "成本子要素“Labour”类型不为物料",
                "成本中心“W2”成本计算方法不为“工单成本”", "成本子要素“Steel”已设置了“完工材料成本按组件清单计算”");
        // A row without a cost centre draws two errors while rule 82 still keeps cost centre 201
        // off the work-order method.
        assertErrors(result, "NOCC", "成本中心为空时", "成本中心为空时");
        // Detail row 2 lacks a cost type; row 1 has type 71.
        assertErrors(result, "BAD5", "成本子要素“Labour”类型不为物料", "明细第2行，明细项分配标准为“完工材料成本按成本BOM计算”时需要填写成本类型",
                "成本子要素“Steel”已设置了“完工材料成本按成本BOM计算”");
        // Sub-element 11 has cost type 71 under cost centre 201 but 72 under cost centre 200,
        // which gives a single inconsistency error.
        assertErrors(result, "MIX5", "成本类型设置不一致");

        // with every rule of the org on the work-order method, no cost centre is fine
        data("""
            { "cad_costobjectrule": [ { "id": 82, "org": 100, "costcenter": 201, "calmethod": "1" } ] }""");
        // Once rule 82 is rewritten to method "1", NOCC passes audit.
        assertTrue(operate("audit", STD, 3L).isSuccess());
    }

    @Test
    void jointSaveStoresAGoodStandardOnce() {
        // Material sub-element 11 with method "2" and non-material sub-element 12 with method "1"
        // are both allowed. The second row has only a cost centre.
        OperationResult result = operate("save", JOINT, bill(JOINT, """
            { "billno": "J1", "org": 100, "allocentry": [ { "costcenter": 200, "costagent": 41, "productsubentry": [
              { "subelement": 11, "calmethoddetail": "2" }, { "subelement": 12, "calmethoddetail": "1" } ] }, { "costcenter": 201 } ] }"""));
        assertTrue(result.isSuccess(), messages(result));
        // Both entry rows are stored, and the second J1 below is refused as a repeat of this
        // stored bill.
        assertEquals(2, stored(JOINT, (Long) result.getSuccessPkIds().get(0)).getJSONArray("allocentry").size());
        // another J1 of the same org and book is refused
        assertEquals("已存在billno、costaccount、org相同的单据“J1”，不允许重复。",
                operate("save", JOINT, bill(JOINT, "{ \"billno\": \"J1\", \"org\": 100 }")).getMessage());
    }

    @Test
    void jointSaveRefusesRepeatsAndFixedMaterial() {
        OperationResult result = operate("save", JOINT,
                bill(JOINT, """
                { "billno": "CC", "allocentry": [ { "costcenter": 200 }, { "costcenter": 201 }, { "costcenter": 200 }, { "costcenter": 200 } ] }"""),
                bill(JOINT, """
                { "billno": "NOCC", "allocentry": [ { }, { } ] }"""),
                // the repeated sub-element is reported, and not checked for its fixed value again
                bill(JOINT, """
                { "billno": "SUB", "allocentry": [ { "costcenter": 200, "productsubentry": [
                  { "subelement": 11, "calmethoddetail": "2" }, { "subelement": 11, "calmethoddetail": "1" } ] } ] }"""),
                bill(JOINT, """
                { "billno": "FIX", "allocentry": [ { "costcenter": 201 }, { "costcenter": 200, "productsubentry": [
                  { "subelement": 12, "calmethoddetail": "1" }, { "subelement": 13, "calmethoddetail": "1" } ] } ] }"""));
        // Rows 3 and 4 both point back to row 1, the first use of cost centre 200, not to each
        // other.
        assertErrors(result, "CC", "第3行成本中心在第1行已经配置过", "第4行成本中心在第1行已经配置过");
        // Two rows with no cost centre count as the same cost centre.
        assertErrors(result, "NOCC", "第2行成本中心在第1行已经配置过");
        assertErrors(result, "SUB", "第1行成本子要素出现重复值");
        // Only sub-element 13, a material, draws the error; sub-element 12 with the same method
        // "1" is not a material and passes.
        assertErrors(result, "FIX", "第2行下成本子要素属性为“物料”时，不能设置计算方式为固定值");
        // No bill of the batch is reported as saved.
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
