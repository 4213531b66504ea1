// Tests of the save operation of the sub-element and material combination (aca_subelementandmat).
package kd.macc.aca.opplugin.subeleandmat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.macc.aca.opplugin.HostTestSupport;

/**
 * Saves batches of sub-element and material combinations and reads each bill's errors by its
 * number. The tests cover the sub-element check, the row rules inside one record, and clashes with
 * stored records by org, production org and date overlap.
 */
class SubElementAndMatSaveTest extends HostTestSupport {

    private static final String ENTITY = "aca_subelementandmat";

    @BeforeEach
    void baseData() {
        // Org 100 does not enable multi-factory and org 200 does. Sub-element 11 has type 001,
        // which the save accepts as material, and 12 has type 002, which it refuses.
        data("""
            { "bos_org": [ { "id": 100, "number": "O1", "name": "Org 1", "fisaccounting": true },
                           { "id": 200, "number": "O2", "name": "Org 2", "enablemultifactory": true },
                           { "id": 110, "number": "P1", "name": "Plant 1" },
                           { "id": 120, "number": "P2", "name": "Plant 2" } ],
              "cad_subelement": [ { "id": 11, "number": "SE01", "type": "001", "org": 100 },
                                  { "id": 12, "number": "SE02", "type": "002", "org": 100 } ],
              "bd_material": [ { "id": 7, "number": "M7", "name": "Steel" }, { "id": 8, "number": "M8", "name": "Copper" } ],
              "bd_materialgroup": [ { "id": 21, "number": "G21", "name": "Fasteners" } ] }
            """);
    }

    private static DynamicObject sm(String json) {
        return bill(ENTITY, json);
    }

    /**
     * Returns null when the bill has no errors, which the tests read as the bill having passed.
     */
    private static List<String> errors(OperationResult result, String number) {
        return result.getBillErrors().get(number);
    }

    @Test
    void savesCombinationWithTwoEntries() {
        OperationResult result = operate("save", ENTITY, sm("""
            { "number": "SM-1", "org": 100, "subelement": 11, "effectdate": "2026-01-01", "expdate": "2999-12-31",
              "entryentity": [ { "material": 7 }, { "materialgroup": 21 } ] }"""));
        assertTrue(result.isSuccess(), messages(result));
        // Each stored row keeps the one field it was given, either a material or a material group,
        // in input order.
        JSONArray rows = stored(ENTITY, (Long) result.getSuccessPkIds().get(0)).getJSONArray("entryentity");
        assertEquals(2, rows.size());
        assertEquals(7L, rows.getJSONObject(0).getLongValue("material"));
        assertEquals(21L, rows.getJSONObject(1).getLongValue("materialgroup"));
    }

    @Test
    void refusesMissingOrNonMaterialSubElement() {
        // SM-1 has no sub-element and SM-2 uses the type 002 sub-element. SM-4 is valid.
        OperationResult result = operate("save", ENTITY,
                sm("""
                    { "number": "SM-1", "org": 100, "entryentity": [ { "material": 7 } ] }"""),
                sm("""
                    { "number": "SM-2", "org": 100, "subelement": 12, "entryentity": [ { "material": 7 } ] }"""),
                sm("""
                    { "number": "SM-4", "org": 100, "subelement": 11, "entryentity": [ { "material": 8 } ] }"""));
        assertEquals(List.of("请选择成本子要素。"), errors(result, "SM-1"));
        assertEquals(List.of("编号 SM-2 的成本子要素类型不为物料类型，请重新录入。"), errors(result, "SM-2"));
        assertNull(errors(result, "SM-4"));
        // Only SM-4 is saved, while the other two bills in the batch fail.
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    void checksEntriesWithinOneRecordOnly() {
        // SM-1 has no rows. In SM-2, row 1 has both a material and a group and row 2 has neither,
        // so both break the one-of rule. Row 4 repeats row 3's group and row 6 repeats row 5's
        // material, and each repeat is reported at the later row.
        OperationResult result = operate("save", ENTITY,
                sm("""
                    { "number": "SM-1", "org": 100, "subelement": 11, "entryentity": [] }"""),
                sm("""
                    { "number": "SM-2", "org": 100, "subelement": 11,
                      "entryentity": [ { "material": 7, "materialgroup": 21 }, { }, { "materialgroup": 21 },
                                       { "materialgroup": 21 }, { "material": 8 }, { "material": 8 } ] }"""),
                // the same material and group in another record of the batch is no repeat
                sm("""
                    { "number": "SM-3", "org": 100, "subelement": 11,
                      "entryentity": [ { "material": 8 }, { "materialgroup": 21 } ] }"""));
        // An empty row list yields one message and no row checks.
        assertEquals(List.of("保存失败，编号为 SM-1 的数据，明细信息未填写，请先填写明细信息。"), errors(result, "SM-1"));
        assertEquals(List.of(
                "保存失败，编号为 SM-2 的数据，第 1 行，不符合规范， 物料 和 物料分类编码 ，请选择一个填写。",
                "保存失败，编号为 SM-2 的数据，第 2 行，不符合规范， 物料 和 物料分类编码 ，请选择一个填写。",
                "保存失败，编号为 SM-2 的数据，第 4 行， 物料分类编码重复，请检查。",
                "保存失败，编号为 SM-2 的数据，第 6 行， 物料编码组合重复 ，请检查。"), errors(result, "SM-2"));
        // SM-3 repeats SM-2's group and material but passes, because repeats are only looked for
        // within one record.
        assertNull(errors(result, "SM-3"));
    }

    @Test
    void clashesWithStoredRecordsActiveNowOrUndated() {
        // All four stored records are for org 100 and sub-element 11. OLD-NOW runs from 2026,
        // OLD-UNDATED has no dates, OLD-LATER starts in 2998 and OLD-2025 ended in 2025.
        data("""
            { "aca_subelementandmat": [
                { "id": 501, "number": "OLD-NOW", "org": 100, "subelement": 11, "effectdate": "2026-01-01",
                  "expdate": "2999-12-31", "entryentity": [ { "material": 7 } ] },
                { "id": 502, "number": "OLD-UNDATED", "org": 100, "subelement": 11, "entryentity": [ { "materialgroup": 21 } ] },
                { "id": 503, "number": "OLD-LATER", "org": 100, "subelement": 11, "effectdate": "2998-01-01",
                  "expdate": "2999-12-31", "entryentity": [ { "material": 8 } ] },
                { "id": 504, "number": "OLD-2025", "org": 100, "subelement": 11, "effectdate": "2025-03-01",
                  "expdate": "2025-12-31", "entryentity": [ { "material": 8 } ] } ] }
            """);
        // SM-1 and SM-2 have no dates and meet OLD-NOW and OLD-UNDATED. SM-1's M8 row meets
        // neither OLD-LATER nor OLD-2025, so only its M7 clash is reported.
        OperationResult result = operate("save", ENTITY,
                sm("""
                    { "number": "SM-1", "org": 100, "subelement": 11, "entryentity": [ { "material": 8 }, { "material": 7 } ] }"""),
                sm("""
                    { "number": "SM-2", "org": 100, "subelement": 11, "entryentity": [ { "materialgroup": 21 } ] }"""),
                // an expired record is checked against its own dates: it overlaps OLD-2025 only
                sm("""
                    { "number": "SM-3", "org": 100, "subelement": 11, "effectdate": "2025-06-01", "expdate": "2025-06-30",
                      "entryentity": [ { "material": 8 } ] }"""),
                sm("""
                    { "number": "SM-4", "org": 100, "subelement": 11, "effectdate": "2024-01-01", "expdate": "2024-12-31",
                      "entryentity": [ { "material": 7 } ] }"""));
        // The message names the clashing record, then org number/name + material or group
        // number/name.
        assertEquals(List.of("OLD-NOW单据已存在 O1/Org 1+M7/Steel 组合，不允许重复设置。"), errors(result, "SM-1"));
        assertEquals(List.of("OLD-UNDATED单据已存在 O1/Org 1+G21/Fasteners 组合，不允许重复设置。"), errors(result, "SM-2"));
        assertEquals(List.of("OLD-2025单据已存在 O1/Org 1+M8/Copper 组合，不允许重复设置。"), errors(result, "SM-3"));
        // SM-4's 2024 window overlaps no stored record that holds M7.
        assertNull(errors(result, "SM-4"));

        // saving a stored record again does not clash with itself
        OperationResult again = operate("save", ENTITY, 501L);
        // Saving record 501 by id checks it against OLD-NOW, which is the same record, and the
        // save succeeds.
        assertTrue(again.isSuccess(), messages(again));
    }

    @Test
    void comparesProductionOrgsOnlyWithMultiFactory() {
        // OLD-P1 has production org 110 and OLD-NONE has no production org, and both belong to the
        // multi-factory org 200.
        data("""
            { "aca_subelementandmat": [
                { "id": 601, "number": "OLD-P1", "org": 200, "manuorg": 110, "subelement": 11, "entryentity": [ { "material": 7 } ] },
                { "id": 602, "number": "OLD-NONE", "org": 200, "subelement": 11, "entryentity": [ { "material": 8 } ] } ] }
            """);
        // SM-1 gives a production org to org 100, which lacks multi-factory. SM-2 meets OLD-P1 on
        // plant 110 and M7, but its M8 row does not meet OLD-NONE, which has no plant. SM-3's
        // plant 120 differs from OLD-P1's. SM-4 has no plant and meets OLD-NONE.
        OperationResult result = operate("save", ENTITY,
                sm("""
                    { "number": "SM-1", "org": 100, "manuorg": 110, "subelement": 11, "entryentity": [ { "material": 7 } ] }"""),
                sm("""
                    { "number": "SM-2", "org": 200, "manuorg": 110, "subelement": 11,
                      "entryentity": [ { "material": 8 }, { "material": 7 } ] }"""),
                sm("""
                    { "number": "SM-3", "org": 200, "manuorg": 120, "subelement": 11, "entryentity": [ { "material": 7 } ] }"""),
                sm("""
                    { "number": "SM-4", "org": 200, "subelement": 11, "entryentity": [ { "material": 8 } ] }"""),
                // another org never clashes
                sm("""
                    { "number": "SM-5", "org": 100, "subelement": 11, "entryentity": [ { "material": 7 } ] }"""));
        assertEquals(List.of("保存失败，编号为 SM-1 的数据未开启多工厂，请勿填写生产组织。"), errors(result, "SM-1"));
        // The production org's number/name follows the org's with no separator in between.
        assertEquals(List.of("OLD-P1单据已存在 O2/Org 2P1/Plant 1+M7/Steel 组合，不允许重复设置。"), errors(result, "SM-2"));
        assertNull(errors(result, "SM-3"));
        assertEquals(List.of("OLD-NONE单据已存在 O2/Org 2+M8/Copper 组合，不允许重复设置。"), errors(result, "SM-4"));
        assertNull(errors(result, "SM-5"));
        // Bills that pass are saved even though others in the same batch fail.
        assertFalse(result.getSuccessPkIds().isEmpty());
    }
}
