// Tests of the save and submit operations of the WIP adjustment bill (aca_wipadjustbill).
package kd.macc.aca.opplugin.wipadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.macc.aca.opplugin.HostTestSupport;

/**
 * Each test starts from the records seeded in baseData, may add or re-seed records through data,
 * then runs save or submit through the inherited operate helper and checks what was stored and
 * which errors were reported.
 */
class WipAdjustBillSaveTest extends HostTestSupport {

    /**
     * Entity key used to build the bills, run operations on them and read them back.
     */
    private static final String E = "aca_wipadjustbill";

    @BeforeEach
    void baseData() {
        // Calculation result 900 for cost object 600 in period 300 has period-end quantity 100 and
        // end adjustment -5, so a BEGIN bill relates 100 + (-5) = 95 and an END bill relates 100.
        // Element 701's row relates 40 + 10 = 50 for BEGIN and 40 for END. Material M3 has an
        // auxiliary property that affects cost, cost object 601 is outsourced, and only
        // sub-element 800 has an element detail.
        data("""
            { "bd_currency": [ { "id": 220, "amtprecision": 2 } ], "cal_policy": [ { "id": 210, "currency": 220 } ],
              "cal_bd_costaccount": [ { "id": 200, "calpolicy": 210 } ], "bd_period": [ { "id": 300 } ],
              "cal_sysctrlentity": [ { "id": 310, "entry": [ { "costaccount": 200, "currentperiod": 300, "isenabled": "1" } ] } ],
              "bos_costcenter": [ { "id": 400, "number": "CC1" }, { "id": 410, "number": "CC2" } ],
              "bd_material": [ { "id": 501, "number": "M1" }, { "id": 502, "number": "M2" },
                               { "id": 503, "number": "M3", "auxptyentry": [ { "isaffectcost": true } ] } ],
              "cad_costobject": [ { "id": 600, "billno": "CO1", "probill": 7000 },
                                  { "id": 601, "billno": "CO2", "isoutsource": true } ],
              "cad_element": [ { "id": 700 }, { "id": 701 } ],
              "cad_subelement": [ { "id": 800, "name": "DM", "type": "001" }, { "id": 801, "name": "WG", "type": "002" } ],
              "cad_elementdetail": [ { "id": 850, "subelement": 800, "element": 700 } ],
              "aca_calcresult": [ { "id": 900, "costaccount": 200, "period": 300, "costobject": 600,
                  "pdendqty": 100, "endadjqty": -5, "entryentity": [
                    { "element": 700, "subelement": 800, "pdendamount": 300, "subentryentity": [
                        { "submaterial": 501, "pdendamount": 95 }, { "submaterial": 502, "pdendamount": 110 },
                        { "submaterial": 503, "pdendamount": 95 } ] },
                    { "element": 701, "subelement": 801, "pdendamount": 40, "endadjamt": 10 } ] } ] }
            """);
    }

    /** A bill of org 100, cost account 200, period 300 and cost centre 400 with the given fields ('x' in text: "x"). */
    private static DynamicObject wa(String billno, String fields) {
        // The single-quote replacement covers the whole field text, so single quotes may appear
        // only inside JSON string values such as subitemjson_tag; there they become escaped double
        // quotes and keep the nested JSON valid.
        return bill(E, """
            { "billno": "%s", "org": 100, "costaccount": 200, "period": 300, "costcenter": 400, "currency": 220, %s }"""
                .formatted(billno, fields.replace("'", "\\\"")));
    }

    private static JSONObject saved(DynamicObject bill) {
        // Reads the persisted record by the bill's id, so assertions see what the operation wrote
        // rather than the in-memory object.
        return stored(E, bill.getLong("id"));
    }

    private static JSONArray rows(JSONObject bill, int entry) {
        // Returns the sub rows of the entry at the given index of a stored bill.
        return bill.getJSONArray("entryentity").getJSONObject(entry).getJSONArray("subentryentity");
    }

    private static String errors(OperationResult result, String billno) {
        // Joins all messages reported for one bill number with newlines and gives an empty string
        // when the bill has none, so an equality check shows the whole text on failure.
        return String.join("\n", result.getBillErrors().getOrDefault(billno, List.of()));
    }

    @Test
    void savesImportedBillFilledFromCalcResult() {
        // The imported BEGIN bill names only element 700; the save is expected to fill the
        // quantity and the other element's row from calculation result 900.
        DynamicObject b = wa("W1", """
            "source": "import", "adjusttype": "BEGIN", "costobject": 600,
            "entryentity": [ { "element": 700, "subelement": 800, "adjustamt": 10 } ]""");
        OperationResult result = operate("save", E, b);
        assertTrue(result.isSuccess(), messages(result));
        // submitted again: related again, no sub row repeated
        assertTrue(operate("submit", E, b.getPkValue()).isSuccess());
        JSONObject s = saved(b);
        assertEquals("95", s.getString("wipqty"));
        // The second entry, for element 701, comes from the calculation result, not from the bill.
        assertEquals(2, s.getJSONArray("entryentity").size());
        assertEquals("50", s.getJSONArray("entryentity").getJSONObject(1).getString("wipamt"));
        // 10 over 95/110/95: 3.17 + 3.67 + 3.17 = 10.01, the -0.01 goes to the largest row
        assertEquals(List.of("3.17", "3.66", "3.17"), rows(s, 0).stream().map(r -> ((JSONObject) r).getString("submatadjamt")).toList());
    }

    @Test
    void relatesDataBySourceTypeAndStatus() {
        // Three bills in one save cover the END type, an audited bill (status C) and a subImport
        // bill without elements, each taking a different way through the relating of data.
        DynamicObject end = wa("W1", """
            "source": "import", "adjusttype": "END", "costobject": 600, "entryentity": [] """);
        DynamicObject audited = wa("W2", """
            "source": "import", "billstatus": "C", "costobject": 600, "entryentity": [] """);
        DynamicObject sub = wa("W3", """
            "source": "subImport", "costobject": 600, "entryentity": [ { "subelement": 800, "subentryentity": [
              { "submaterial": 501, "submatadjamt": 0.01, "subitemjson_tag": "[{'swipamt':1},{'swipamt':1}]" } ] },
              { "subelement": 801 } ]""");
        // WG has no element detail
        OperationResult result = operate("save", E, end, audited, sub);
        assertTrue(result.isSuccess(), messages(result));
        // END takes the period-end values without the end adjustment
        assertEquals("100", saved(end).getString("wipqty"));
        assertEquals("40", saved(end).getJSONArray("entryentity").getJSONObject(1).getString("wipamt"));
        // an audited bill is not related again
        assertEquals("0", saved(audited).getString("wipqty"));
        JSONObject s = saved(sub).getJSONArray("entryentity").getJSONObject(0);
        // Element 700 is filled in from the element detail of sub-element 800.
        assertEquals(700L, s.getLongValue("element"));
        // The sub items are kept as a JSON text in subitemjson_tag, so they are parsed before
        // their amounts are compared.
        JSONArray items = JSONArray.parseArray(s.getJSONArray("subentryentity").getJSONObject(0).getString("subitemjson_tag"));
        // 0.005 rounds to 0.01 twice, the -0.01 goes to the first of the equal items
        assertEquals(List.of("0.00", "0.01"),
                items.stream().map(i -> ((JSONObject) i).getBigDecimal("sadjustamt").toPlainString()).toList());
    }

    @Test
    void saveRefusesBadEntriesAndSubRows() {
        // Each bill carries one kind of fault. N1 has an entry without a sub-element. N2 has an
        // outsource type on a cost object that is not outsourced. N3 repeats sub-element WG with
        // type A on outsourced object 601. N4 has sub rows with M3, whose auxiliary property
        // affects cost, and M1 twice.
        OperationResult result = operate("save", E, wa("N1", """
            "costobject": 600, "entryentity": [ { "wipamt": 1 } ]"""), wa("N2", """
            "costobject": 600, "entryentity": [ { "subelement": 801, "outsourcetype": "A" } ]"""), wa("N3", """
            "costobject": 601, "entryentity": [ { "subelement": 801, "outsourcetype": "A" },
              { "subelement": 801, "outsourcetype": "A" }, { "subelement": 801 } ]"""), wa("N4", """
            "costobject": 600, "entryentity": [ { "subelement": 800, "subentryentity": [
              { "submaterial": 503 }, { "submaterial": 501 }, { "submaterial": 501 } ] } ]"""));
        assertEquals("“保存失败。”成本信息中成本子要素不能为空。", errors(result, "N1"));
        assertTrue(errors(result, "N2").contains("成本对象非委外时，成本子要素“WG”"), errors(result, "N2"));
        assertTrue(errors(result, "N3").endsWith("成本子要素“WG”和委外成本类型“委外加工费”重复。"), errors(result, "N3"));
        String n4 = errors(result, "N4");
        // Both faults of N4 are reported for the same bill, so its check does not stop at the
        // first sub row found wrong.
        assertTrue(n4.contains("编码“M3”开启了辅助属性") && n4.contains("编码“M1”重复"), n4);

        // with calculation key fields a child material may repeat; empty manual sub rows are dropped
        data("""
            { "cad_sysparam": [ { "id": 250, "costaccount": 200, "calckeyfield": "matversion" } ] }""");
        DynamicObject ok = wa("N5", """
            "costobject": 600, "entryentity": [ { "subelement": 800, "subentryentity": [
              { "submaterial": 501 }, { "submaterial": 501 }, { "submatadjamt": 0 } ] } ]""");
        result = operate("save", E, ok);
        assertTrue(result.isSuccess(), messages(result));
        // Of the three sub rows, the two M1 rows stay and the row with neither material nor a
        // non-zero adjustment is dropped, leaving 2.
        assertEquals(2, rows(saved(ok), 0).size());
    }

    @Test
    void resolvesProcessOrRefuses() {
        // In process mode the bill's sequence and operation number are looked up in the process
        // structure of production order 7000, which CO1 points to through probill.
        data("""
            { "cal_bd_costaccount": [ { "id": 200, "processcostmode": "process" } ],
              "cad_processstructure": [ { "id": 650, "mftorderentryid": 7000, "processseq": "1", "oprno": "10", "costcenter": 410 } ] }""");
        DynamicObject bySeq = wa("P1", """
            "costobject": 600, "processseq": "1", "oprno": "10" """);
        OperationResult result = operate("save", E, bySeq, wa("P2", """
            "costobject": 600, "processseq": "1", "oprno": "30" """));
        // Operation 30 has no structure row for sequence 1, so P2 is refused with the cost
        // object's bill number in the message; P1 in the same call still saves.
        assertEquals("保存失败。CO1序列号1工序号30不存在。", errors(result, "P2"));
        // The matched structure row's id and its cost centre 410 are written back onto the bill.
        assertEquals(650L, saved(bySeq).getLongValue("processentryid"));
        assertEquals(410L, saved(bySeq).getLongValue("pccostcenter"));

        data("""
            { "cal_bd_costaccount": [ { "id": 200, "processcostmode": "costcenter" } ] }""");
        // In cost-centre mode a bill with a quantity but no process cost centre is refused on
        // submit.
        result = operate("submit", E, wa("P4", """
            "costobject": 600, "adjustqty": 1 """));
        assertTrue(errors(result, "P4").startsWith("提交失败。CO1工序成本中心"), errors(result, "P4"));
    }

    @Test
    void schemeImportRefusesSecondBillOfPeriod() {
        // Bill OLD already occupies the same org, account, period, BEGIN type, cost centre 400 and
        // cost object 600.
        data("""
            { "aca_wipadjustbill": [ { "id": 990, "billno": "OLD", "org": 100, "costaccount": 200, "period": 300,
                "adjusttype": "BEGIN", "costcenter": 400, "costobject": 600 } ] }""");
        OperateOption option = OperateOption.create();
        // The schemeImport option variable turns on the check for an existing bill in the period;
        // S2, saved without it, passes with the same fields.
        option.setVariableValue("schemeImport", "schemeImport");
        String fields = """
            "adjusttype": "BEGIN", "costobject": 600, "adjustqty": 1 """;
        OperationResult result = operate("save", E, option, new Object[] {wa("S1", fields)});
        assertEquals("当期已存在成本中心“CC1”、成本核算对象“CO1”的在产品调整单。", errors(result, "S1"));
        assertTrue(operate("save", E, wa("S2", fields)).isSuccess());

        // cost-centre mode: the process cost centre is part of the key
        data("""
            { "cal_bd_costaccount": [ { "id": 200, "processcostmode": "costcenter" } ] }""");
        // S4 passes because OLD has no process cost centre; S5, with the same fields and cost
        // centre 410, then meets the saved S4, and the message names CC2.
        String cc2 = fields + ", \"pccostcenter\": 410";
        assertTrue(operate("save", E, option, new Object[] {wa("S4", cc2)}).isSuccess());
        result = operate("save", E, option, new Object[] {wa("S5", cc2)});
        assertTrue(errors(result, "S5").contains("工序成本中心“CC2”"), messages(result));
    }

    @Test
    void submitChecksAmountsRebuildsSubItemsAndGeneratesKeys() {
        // With sub items enabled and a calculation key field configured, submit also checks
        // sub-item sums and creates calculation keys.
        data("""
            { "cal_bd_costaccount": [ { "id": 200, "calpolicy": 210, "enablesubitem": true } ],
              "cad_sysparam": [ { "id": 250, "costaccount": 200, "calckeyfield": "matversion" } ] }""");
        // K1 is consistent: its sub items 4 + 2 = 6 equal the sub row's adjustment 6, which equals
        // the entry's adjustment 6.
        DynamicObject ok = wa("K1", """
            "costobject": 601, "entryentity": [ { "element": 700, "subelement": 800, "wipamt": 200, "adjustamt": 6,
              "subentryentity": [ { "submaterial": 501, "submatamt": 200, "submatadjamt": 6, "subitemjson_tag":
                "[{'selement':700,'ssubelement':800,'swipamt':150,'sadjustamt':4},{'selement':701,'ssubelement':801,'swipamt':50,'sadjustamt':2}]" } ] },
              { "element": 701, "subelement": 801, "outsourcetype": "A", "wipamt": 50, "adjustamt": 5 } ]""");
        // T1's entry adjustment 10 differs from its sub rows' sum 6. T2's entry has nothing but a
        // sub-element. T3's M1 row has no sub items, and M2's only item has no sub-element and an
        // adjustment of 1 against M2's empty amount.
        OperationResult result = operate("submit", E, ok, wa("T1", """
            "costobject": 600, "entryentity": [ { "subelement": 800, "adjustamt": 10, "subentryentity": [
              { "submaterial": 501, "submatadjamt": 6, "subitemjson_tag": "[{'ssubelement':800,'sadjustamt':6}]" } ] } ]"""),
            wa("T2", """
            "costobject": 600, "entryentity": [ { "subelement": 801 } ]"""),
            wa("T3", """
            "costobject": 600, "entryentity": [ { "subelement": 800, "adjustamt": 5, "subentryentity": [
              { "submaterial": 501, "submatadjamt": 5 }, { "submaterial": 502, "subitemjson_tag": "[{'sadjustamt':1}]" } ] } ]"""));
        assertEquals("“提交失败。”成本子要素“DM”的调整金额不等于其子项物料调整金额之和。", errors(result, "T1"));
        assertTrue(errors(result, "T2").endsWith("不能全为空。"), errors(result, "T2"));
        String t3 = errors(result, "T3");
        assertTrue(t3.contains("“M1”的分项调整为空") && t3.contains("“M2”的分项调整存在子要素为空")
                && t3.contains("“M2”的调整金额≠其分项调整金额之和"), t3);

        // Each sub-item total row pairs a sub-element and an optional outsource type, with after =
        // wip + adjustment. For example, 801A comes from the outsourced entry: 50 + 5 = 55.
        JSONObject s = saved(ok);
        // sums by sub-element and outsource type: wip / adjustment / after
        assertEquals(Set.of("800=150/4/154", "801=50/2/52", "801A=50/5/55"), s.getJSONArray("subitementry").stream()
                .map(o -> (JSONObject) o).map(i -> i.getString("sitemsubelement") + i.getString("sitemoutsourcetype") + "="
                        + i.getString("sitemwipamt") + "/" + i.getString("sitemadjamt") + "/" + i.getString("sitemafteradjamt"))
                .collect(Collectors.toSet()));
        // the key id stands for the material and its (empty) version
        assertEquals("501@0", stored("cad_calckeycol", rows(s, 0).getJSONObject(0).getLongValue("calckeycol")).getString("keyvalue"));
    }
}
