// Tests of the effect operation of the estimated manufacturing fee rate (aca_mfgplanfeerate).
package kd.macc.aca.opplugin.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.macc.aca.opplugin.HostTestSupport;

/**
 * Runs the effect operation on rate bills placed straight into the data set. Each test first calls
 * base to choose whether org 100's parameter row enables effect by org.
 */
class MfgFeeRateEffectTest extends HostTestSupport {

    private static final String ENTITY = "aca_mfgplanfeerate";

    /**
     * Writes two parameter rows for book 300 with opposite flags: org 100 gets effectByOrg and org
     * 101 gets its negation. Every bill in these tests belongs to org 100, so only the first row
     * applies to them.
     */
    private static void base(boolean effectByOrg) {
        data("""
            { "bos_org": [ { "id": 100, "number": "O1", "name": "Org 1" }, { "id": 101, "number": "O2", "name": "Org 2" } ],
              "cal_bd_costaccount": [ { "id": 300, "number": "CA1", "name": "Book 1" } ],
              "bos_costcenter": [ { "id": 400, "number": "CC1", "name": "Assembly" }, { "id": 401, "number": "CC2", "name": "Paint" } ],
              "cad_sysparam": [ { "id": 1, "org": 100, "costaccount": 300, "enableeffectbyorg": %s },
                                { "id": 2, "org": 101, "costaccount": 300, "enableeffectbyorg": %s } ] }
            """.formatted(effectByOrg, !effectByOrg));
    }

    /** A stored bill of org 100 and cost account 300. */
    private static void rate(long id, String status, String costCenter, String calcType, String effect, String exp) {
        // costCenter, effect and exp go in unquoted, so callers pass the literal null or a value
        // that is already JSON, such as 400 or "\"2027-01-01\"". calcType and status are quoted by
        // the template.
        data("""
            { "aca_mfgplanfeerate": [ { "id": %d, "billno": "FR-%d", "org": 100, "costaccount": 300, "costcenter": %s,
              "calctype": "%s", "effectstatus": "%s", "effectdate": %s, "expdate": %s } ] }
            """.formatted(id, id, costCenter, calcType, status, effect, exp));
    }

    private static JSONObject rate(long id) {
        return stored(ENTITY, id);
    }

    /**
     * Gives the local date in the same yyyy-MM-dd form that the stored date strings begin with.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    void effectSkipsABillWithoutCostAccountAndMakesTheNextEffective() {
        // Bill 8 has no cost account. The batch still succeeds, bill 8 keeps status A, and bill 1
        // becomes effective (E).
        base(false);
        data("""
            { "aca_mfgplanfeerate": [ { "id": 8, "billno": "FR-8", "org": 100, "effectstatus": "A" } ] }""");
        rate(1, "A", "400", "F", "\"2027-01-01\"", "\"2027-06-30\"");
        OperationResult result = operate("effect", ENTITY, 8L, 1L);
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("E", rate(1).getString("effectstatus"));
        assertEquals("A", rate(8).getString("effectstatus"));
    }

    @Test
    void blankEffectDateIsTodayAndOnlyUnEffectiveBillsPass() {
        base(false);
        // Bill 1 has no effect date, so effecting it stamps today at midnight. Bills 2 (E) and 3
        // (F) are refused because they are not un-effective.
        rate(1, "A", "null", "F", "null", "null");
        rate(2, "E", "400", "F", "\"2026-01-01\"", "\"2999-12-31\"");
        rate(3, "F", "400", "R", "\"2025-01-01\"", "\"2025-12-31\"");
        OperationResult result = operate("effect", ENTITY, 1L, 2L, 3L);
        assertEquals(today() + " 00:00:00", rate(1).getString("effectdate"));
        assertEquals("E", rate(1).getString("effectstatus"));
        // Errors are keyed by bill number, which rate builds as FR- followed by the id.
        String refused = "生效失败，单据状态不为“未生效”。";
        assertEquals(List.of(refused), result.getBillErrors().get("FR-2"));
        assertEquals(List.of(refused), result.getBillErrors().get("FR-3"));
        // The refused bill keeps both its status and its expiry.
        assertEquals("F", rate(3).getString("effectstatus"));
        assertEquals("2025-12-31 00:00:00", rate(3).getString("expdate"));
    }

    @Test
    void effectByOrgExpiresTheLatestEffectiveBillOfTheSameKey() {
        // With effect by org on, effecting bill 5 (centre 400, type F) expires bill 1. Bill 1 is
        // the effective bill with the same centre and type whose expiry is latest, and its expiry
        // becomes the current moment.
        base(true);
        rate(1, "E", "400", "F", "\"2026-01-01\"", "\"2999-12-31\"");
        rate(2, "E", "400", "F", "\"2025-01-01\"", "\"2026-06-30\"");
        rate(3, "E", "400", "R", "\"2026-01-01\"", "\"2999-12-31\"");
        rate(4, "E", "401", "F", "\"2026-01-01\"", "\"2999-12-31\"");
        rate(5, "A", "400", "F", "\"2027-01-01\"", "null");
        OperationResult result = operate("effect", ENTITY, 5L);
        assertTrue(result.isSuccess(), messages(result));
        assertEquals("F", rate(1).getString("effectstatus"));
        // The expiry carries a time of day, so only its date prefix is compared with today.
        String now = rate(1).getString("expdate");
        assertTrue(now.startsWith(today()), now);
        // the new bill takes effect at the moment the old one expires
        assertEquals(now, rate(5).getString("effectdate"));
        // Bill 5 had no expiry and receives 2999-12-31.
        assertEquals("2999-12-31 00:00:00", rate(5).getString("expdate"));
        assertEquals("E", rate(5).getString("effectstatus"));
        // an earlier expiry, another calculation type or cost centre stays effective
        for (long id : new long[] {2, 3, 4}) {
            assertEquals("E", rate(id).getString("effectstatus"));
        }
        // Bill 2 also matches the key, but its expiry is earlier, so it is left untouched.
        assertEquals("2026-06-30 00:00:00", rate(2).getString("expdate"));
    }

    @Test
    void withoutEffectByOrgAnEffectiveBillOfTheSameKeyRefuses() {
        // With effect by org off, an effective bill with the same org, book, cost centre and
        // calculation type blocks the new bill instead of being expired.
        base(false);
        rate(1, "E", "400", "R", "\"2026-01-01\"", "\"2999-12-31\"");
        rate(2, "E", "null", "F", "\"2026-01-01\"", "\"2999-12-31\"");
        rate(5, "A", "400", "R", "\"2027-01-01\"", "null");
        rate(6, "A", "null", "F", "\"2027-01-01\"", "null");
        rate(7, "A", "401", "R", "\"2027-01-01\"", "null");
        // Bill 5 (centre 400, type R) meets bill 1, and bill 6 (no centre, type F) meets bill 2.
        // Bill 7 (centre 401) meets nothing and is the only one to succeed.
        OperationResult result = operate("effect", ENTITY, 5L, 6L, 7L);
        assertEquals(List.of("核算组织“Org 1”与成本账簿“Book 1”下成本中心【Assembly】已存在【按资源工时计算】的生效数据，当前单据不能生效。"),
                result.getBillErrors().get("FR-5"));
        // a bill without cost centre meets only bills without one
        assertEquals(List.of("核算组织“Org 1”与成本账簿“Book 1”下已存在【按产量计算】的生效数据，当前单据不能生效。"),
                result.getBillErrors().get("FR-6"));
        // The refused bill keeps its status, its effect date and its empty expiry.
        assertEquals("A", rate(5).getString("effectstatus"));
        assertEquals("2027-01-01 00:00:00", rate(5).getString("effectdate"));
        assertEquals(null, rate(5).getString("expdate"));
        assertEquals(List.of(7L), result.getSuccessPkIds());
        assertEquals("E", rate(7).getString("effectstatus"));
        // The blocking bill stays effective.
        assertEquals("E", rate(1).getString("effectstatus"));
        assertFalse(result.getBillErrors().containsKey("FR-7"));
    }
}
