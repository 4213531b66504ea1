/*
 * Runs the aca_proextraprice save, submit and copy operations through the operation service and
 * checks both the operation result and the records read back from the store. Each test starts from
 * the shared base data and adds its own stored records. In that data, cost accounts 200 and 201
 * sit in current period 302, and 202 has no cal_sysctrlentity entry. Account 200 has the key
 * fields matversion and auxpty, while 201 has no cad_sysparam row. That difference is what
 * separates the key-column cases from the plain ones.
 */
package kd.macc.aca.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.macc.aca.opplugin.HostTestSupport;
import standin.Store;

/**
 * Material quota cost price list (aca_proextraprice): save with its period range and closing of the earlier
 * record, the save validator, copy, and the uniqueness validator the host configuration attaches.
 */
class ProductExtraPriceTest extends HostTestSupport {

    private static final String P = "aca_proextraprice";

    @BeforeEach
    void baseData() {
        // Material 9 enables versions and carries aux property 900. Values 950 and 951 hold its
        // Red and Blue. Sub-element 11 accepts sub-items, while 12 is the non-material type the
        // validator refuses them for.
        data("""
            { "bos_org": [ { "id": 100, "name": "Org 1" }, { "id": 101, "name": "Org 2" }, { "id": 110, "name": "Factory 1" } ],
              "cal_bd_costaccount": [ { "id": 200, "name": "Book 1" }, { "id": 201, "name": "Book 2" }, { "id": 202, "name": "Book 3" } ],
              "bd_period": [ { "id": 301, "name": "2026-01", "begindate": "2026-01-01" },
                             { "id": 302, "name": "2026-02", "begindate": "2026-02-01" },
                             { "id": 303, "name": "2026-03", "begindate": "2026-03-01" } ],
              "cal_sysctrlentity": [ { "org": 100, "entry": [ { "costaccount": 200, "currentperiod": 302, "isenabled": "1" },
                                                              { "costaccount": 201, "currentperiod": 302, "isenabled": "1" } ] } ],
              "cad_sysparam": [ { "costaccount": 200, "calckeyfield": "matversion,auxpty" } ],
              "cad_subelement": [ { "id": 11, "type": "001" }, { "id": 12, "type": "002" } ],
              "bd_auxproperty": [ { "id": 900, "name": "Colour" } ],
              "bd_auxptyvalue": [ { "id": 950, "value": "{\\"900\\":\\"Red\\"}" }, { "id": 951, "value": "{\\"900\\":\\"Blue\\"}" } ],
              "bd_materialversion": [ { "id": 60, "number": "V1", "name": "Ver 1" }, { "id": 61, "number": "V2", "name": "Ver 2" } ],
              "bd_material": [ { "id": 7, "number": "M7", "name": "Steel" }, { "id": 8, "number": "M8", "name": "Copper" },
                               { "id": 9, "number": "M9", "name": "Tin", "isenablematerialversion": true,
                                 "auxptyentry": [ { "auxpty": 900 } ] } ] }
            """);
    }

    /** A good bill of that cost account and material, amount 5 on one labour row. */
    private static DynamicObject price(long costAccount, long material, String more) {
        // The header amount 5 equals the single row price 5, so the amount check passes. The more
        // argument is spliced in before the closing brace, so it must be empty or start with a
        // comma.
        return bill(P, "{ \"org\": 100, \"costaccount\": " + costAccount + ", \"material\": " + material
                + ", \"amount\": 5, \"entryentity\": [ { \"subelement\": 12, \"price\": 5 } ]" + more + " }");
    }

    /** The error messages of every bill. */
    private static String errors(OperationResult result) {
        // Unlike messages, this leaves out the operation's own message, so it shows only what
        // validators report per bill.
        return String.join("\n", result.getBillErrors().values().stream().flatMap(List::stream).toList());
    }

    @Test
    void saveClosesTheEarlierRecordAndStartsAtTheCurrentPeriod() {
        // Record 500 has the same account and material as the bill, starts in period 301 and is
        // open-ended. It is the record the save must close.
        data("""
            { "aca_proextraprice": [ { "id": 500, "org": 100, "costaccount": 200, "material": 7, "startperiod": 301,
                                       "startdate": "2026-01-01", "enddate": "2999-12-31" } ] }
            """);
        // The bill has no start period, so the save fills one from account 200's current period
        // 302.
        OperationResult result = operate("save", P, price(200, 7, ""));

        assertTrue(result.isSuccess(), messages(result));
        JSONObject old = stored(P, 500);
        // The earlier record is closed at the current period 302, and its end date equals the new
        // record's start date. That date is the begin date of period 302.
        assertEquals(302L, old.getLongValue("endperiod"));
        assertEquals("2026-02-01 00:00:00", old.getString("enddate"));
        // Modifier 1 is the user that resetHost puts into the request context.
        assertEquals(1L, old.getLongValue("modifier"));
        assertNotNull(old.get("modifytime"));
        JSONObject saved = stored(P, (Long) result.getSuccessPkIds().get(0));
        // A bill without datasrc is stored as manual.
        assertEquals("manual", saved.getString("datasrc"));
        assertEquals(302L, saved.getLongValue("startperiod"));
        assertEquals("2026-02-01 00:00:00", saved.getString("startdate"));
        assertEquals("2999-12-31 00:00:00", saved.getString("enddate"));
        // The key value is material 7 followed by account 200's two key fields, matversion and
        // auxpty, both unset and so 0, joined by @.
        assertEquals("7@0@0", stored("cad_calckeycol", saved.getLongValue("calckeycol")).getString("keyvalue"));
    }

    @Test
    void saveEndsAtTheNextLaterRecordWithoutKeyFields() {
        // Book 2 has no key fields; a record of another production org is no match.
        data("""
            { "aca_proextraprice": [
                { "id": 510, "org": 100, "costaccount": 201, "material": 7, "startperiod": 303, "startdate": "2026-03-01", "enddate": "2999-12-31" },
                { "id": 512, "org": 100, "costaccount": 201, "manuorg": 110, "material": 7, "startperiod": 301, "startdate": "2026-01-01", "enddate": "2999-12-31" } ] }
            """);
        // Account 201 has no key fields, so no key column is stored. A datasrc given on the bill
        // is kept as it is.
        OperationResult result = operate("save", P, price(201, 7, ", \"datasrc\": \"import\""));

        assertTrue(result.isSuccess(), messages(result));
        JSONObject saved = stored(P, (Long) result.getSuccessPkIds().get(0));
        assertEquals("import", saved.getString("datasrc"));
        assertEquals(0L, saved.getLongValue("calckeycol"));
        assertEquals(302L, saved.getLongValue("startperiod"));
        // Record 510 starts later, in period 303, so the new record ends there and takes 303's
        // begin date as its end date. Record 512 differs in production org, so it stays open.
        assertEquals(303L, saved.getLongValue("endperiod"));
        assertEquals("2026-03-01 00:00:00", saved.getString("enddate"));
        assertNull(stored(P, 512).get("endperiod"));
    }

    @Test
    void saveIsCancelledForACurrentPeriodRecordABatchDuplicateOrNoPeriod() {
        data("""
            { "aca_proextraprice": [ { "id": 520, "org": 100, "costaccount": 200, "manuorg": 110, "material": 7,
                                       "startperiod": 302, "startdate": "2026-02-01", "enddate": "2999-12-31" },
                                     { "id": 521, "org": 100, "costaccount": 200, "material": 7, "matversion": 61,
                                       "startperiod": 301, "startdate": "2026-01-01", "enddate": "2999-12-31" } ] }
            """);
        // Record 520 already has this exact combination starting in current period 302. The whole
        // save is therefore cancelled with an operation message rather than a bill error. The key
        // field name appears as is, with an empty value.
        OperationResult result = operate("save", P, price(200, 7, ", \"manuorg\": 110"));
        assertFalse(result.isSuccess());
        assertEquals("当前核算组织下 成本账簿：【Book 1】 生产组织：【Factory 1】 matversion：【】 物料：【M7/Steel】"
                + "在“2026-02”生效期间内已经设置了物料定额成本价目表，不允许重复设置。", result.getMessage());

        // the same key value twice in one batch; another version is no duplicate
        result = operate("save", P, price(200, 8, ", \"matversion\": 60"), price(200, 8, ", \"matversion\": 61"));
        assertTrue(result.isSuccess(), messages(result));
        // Two identical bills in one batch are refused. The message names the version by its
        // number, V2.
        result = operate("save", P, price(200, 7, ", \"matversion\": 61"), price(200, 7, ", \"matversion\": 61"));
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().endsWith(" matversion：【V2】 物料：【M7/Steel】不允许同时导入多个维度相同的物料定额成本价目表。"),
                result.getMessage());
        // the cancelled save leaves the earlier record open
        assertNull(stored(P, 521).get("endperiod"));

        // Account 202 has no cal_sysctrlentity entry, so no current period is found and nothing is
        // saved.
        result = operate("save", P, price(202, 7, ""));
        assertFalse(result.isSuccess());
        assertEquals("通过核算组织未获取到当前期间，请检查核算组织期间设置。", result.getMessage());
        // The four rows are 520, 521 and the two material-8 bills. Neither cancelled save added a
        // row.
        assertEquals(4, Store.rows(P).size());
    }

    @Test
    void validatorRefusesIncompleteOrMiscountedBills() {
        // An empty bill yields four errors, in this order: org, cost account, material, then
        // entry.
        assertEquals("请选择核算组织。\n请选择成本账簿。\n请选择物料编码\n请最少录入一条分录信息。",
                errors(operate("save", P, bill(P, "{}"))));
        // Row 1 lacks a sub-element. Row 2 has sub-items under the non-material sub-element 12.
        // Row 3's price 3 differs from its sub-item sum 1+1=2. The header amount 10 differs from
        // the row sum 1+2+3=6.
        String rows = errors(operate("save", P, bill(P, """
            { "org": 100, "costaccount": 201, "material": 7, "amount": 10,
              "entryentity": [ { "price": 1 },
                               { "subelement": 12, "price": 2, "subentryentity": [ { "itemprice": 2 } ] },
                               { "subelement": 11, "price": 3, "subentryentity": [ { "itemprice": 1 }, { "itemprice": 1 } ] } ] }
            """)));
        assertEquals("请录入分录第1行成本子要素。\n分录第2行成本子要素不是物料类型，不能录入分项子要素信息。\n"
                + "分录第3行成本子要素定额单价不等于分项子要素单价之和。\n定额成本计算错误。", rows);
        // A negative amount is refused even when it matches its rows.
        assertEquals("定额成本必须大于0。", errors(operate("save", P, bill(P, """
            { "org": 100, "costaccount": 201, "material": 7, "amount": -5, "entryentity": [ { "subelement": 12, "price": -5 } ] }
            """))));
        // This amount, with fourteen integer digits, is too large to store. The passing bill below
        // has thirteen integer digits and is accepted.
        assertEquals("“定额成本”已超过可存储的数据范围，请调整子要素单价信息。", errors(operate("save", P, bill(P, """
            { "org": 100, "costaccount": 201, "material": 7, "amount": 12345678901234.5,
              "entryentity": [ { "subelement": 12, "price": 12345678901234.5 } ] }
            """))));
        // sub-items of a material sub-element summing to the price (an empty one counts 0) pass
        assertTrue(operate("save", P, bill(P, """
            { "org": 100, "costaccount": 201, "material": 7, "amount": 9999999999999.5, "entryentity": [
                { "subelement": 11, "price": 9999999999999.5, "subentryentity": [ { "itemprice": 9999999999999.5 }, { } ] } ] }
            """)).isSuccess());
    }

    @Test
    void copyStoresANewBillWithoutStampsAndLeavesTheOriginal() {
        // Record 520 carries end period 301, a modifier and stamps, so the test can see which of
        // them the copy drops.
        data("""
            { "aca_proextraprice": [ { "id": 520, "org": 100, "costaccount": 201, "material": 8, "amount": 5,
                "startperiod": 301, "endperiod": 301, "startdate": "2026-01-01", "enddate": "2026-01-31",
                "modifier": 2, "modifytime": "2026-01-20", "createtime": "2026-01-05", "entryentity": [ { "subelement": 12, "price": 5 } ] } ] }
            """);
        // Copy takes the stored id rather than a bill.
        OperationResult result = operate("copy", P, 520L);

        assertTrue(result.isSuccess(), messages(result));
        JSONObject copy = stored(P, (Long) result.getSuccessPkIds().get(0));
        assertNull(copy.get("modifier"));
        assertNull(copy.get("modifytime"));
        assertNull(copy.get("endperiod"));
        assertFalse(copy.getString("createtime").startsWith("2026-01-05"));
        // The copy restarts in the current period 302 and keeps its single entry. The original
        // keeps its end period 301.
        assertEquals(302L, copy.getLongValue("startperiod"));
        assertEquals(1, copy.getJSONArray("entryentity").size());
        assertEquals(301L, stored(P, 520L).getLongValue("endperiod"));
    }

    @Test
    void uniqueValidatorRefusesAStoredCombination() {
        // Record 530 holds the full combination. Record 531 holds only org, cost account and
        // material.
        data("""
            { "aca_proextraprice": [ { "id": 530, "org": 100, "costaccount": 201, "manuorg": 110, "material": 9,
                                       "matversion": 60, "auxpty": 950 },
                                     { "id": 531, "org": 100, "costaccount": 201, "material": 9 } ] }
            """);
        // The uniqueness validator is passed in explicitly next to the save.
        OperationResult result = operate("save", P, OperateOption.create(),
                new Object[] {price(201, 9, ", \"manuorg\": 110, \"matversion\": 60, \"auxpty\": 950")},
                new ProductExtraPriceUniqeValidator());

        assertFalse(result.isSuccess());
        // Set parts are joined by +. The aux value is shown as property name and value,
        // Colour：Red.
        assertEquals("保存失败：已经存在“Org 1+Book 2+Factory 1+Tin+Ver 1+Colour：Red”组合的数据。",
                errors(result));
        // a material with versions but none chosen matches a record without version
        result = operate("save", P, OperateOption.create(), new Object[] {price(201, 9, "")},
                new ProductExtraPriceUniqeValidator());
        // The message lists only the parts the bill actually has.
        assertEquals("保存失败：已经存在“Org 1+Book 2+Tin”组合的数据。", errors(result));
    }

    @Test
    void uniqueValidatorCarriesNothingOverFromABillWithoutMaterial() {
        data("""
            { "aca_proextraprice": [ { "id": 541, "org": 100, "costaccount": 201, "material": 7, "matversion": 60 } ] }
            """);
        // a bill without material leaves nothing of its own combination to the next bill
        OperationResult result = operate("submit", P, OperateOption.create(), new Object[] {
                bill(P, "{ \"org\": 101, \"costaccount\": 201, \"manuorg\": 110 }"),
                bill(P, "{ \"org\": 100, \"costaccount\": 201, \"material\": 7 }")}, new ProductExtraPriceUniqeValidator());
        // The message names only org, cost account and material. Production org 110 of the first,
        // material-less bill did not carry over, and that bill reports no error of its own.
        assertEquals("保存失败：已经存在“Org 1+Book 2+Steel”组合的数据。", errors(result));
    }
}
