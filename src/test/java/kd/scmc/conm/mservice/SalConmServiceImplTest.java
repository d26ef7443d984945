/*
 * Exercises the sales contract service the same way as the purchase side: AR write-backs with the
 * replay guard, the contract amount write-back, failed writes, the entry lookup, and the prepaid
 * and received write-backs with their currency checks.
 */
package kd.scmc.conm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class SalConmServiceImplTest extends HostCalls {
    /**
     * Shared by both contract entries, so entries 2001 and 2002 start with equal values and zero
     * write-back totals.
     */
    private static final String ENTRY = "material:{id:7,masterid:7},unit:{id:2},baseunit:{id:1},entrysettleorg:{id:11},"
            + "amountandtax:1000.00,joinpriceqty:0,joinpricebaseqty:0,aramount:0";
    /** The material's own conversion (1 box = 12 pcs) stands beside one for any material (1 box = 10 pcs). */
    private static final String STORE = "bd_material:[{id:7,masterid:7}],"
            + "bd_measureunits:[{id:1,precision:0,precisionaccount:'1'},{id:2,precision:2,precisionaccount:'3'}],"
            + "bd_measureunitconv:[{id:1,material:0,measureunit:2,desmuid:1,numerator:10,denominator:1},"
            + "{id:2,material:7,measureunit:2,desmuid:1,numerator:12,denominator:1}],"
            + "conm_salcontract:[{id:200,billno:'SC-200',settlecurrency:{id:1},exchangerate:{id:1},exratetable:{id:1},"
            + "prereceiptamount:100.00,receiptallamount:0.00,"
            + "billentry:[{id:2001,seq:1,lineno:'10'," + ENTRY + "},{id:2002,seq:2,lineno:'20'," + ENTRY + "}],"
            + "payentry:[{id:2101,seq:1,paidamount:100.00},{id:2102,seq:2,paidamount:0.00}]},"
            + "{id:201,billno:'SC-201',settlecurrency:{id:1},exchangerate:{id:1}}],"
            + "sm_salorder:[{id:600,billno:'SO-600',billentry:[{id:6001,conbillentity:'conm_salcontract',conbillid:200,conbillentryid:2002},"
            + "{id:6002,conbillentity:'',conbillid:0,conbillentryid:0,srcbillentity:'conm_salcontract',srcbillid:200,srcbillentryid:2001}]}]";
    /**
     * Six base units at the material's own rate of 12 make 0.5 of unit 2.
     */
    private static final String DIRECT_ROW = "{conbillid:200,conbillentryid:2001,arsettleorgid:11,baseqty:6.0,amount:60.00}";

    @Test
    public void transactionEntryRefusesAReplayAndWritesNothing() throws Exception {
        // Unit 2 here rounds up (account '3'). Contract 201 has no exratetable and no billentry.
        store("{" + STORE + "}");
        String call = "{method:'wbSalContAr',list:[" + DIRECT_ROW + "]}";
        assertEquals(Boolean.TRUE, execute("SalConmService", call).get("success"));

        Map<String, Object> replay = execute("SalConmService", call);
        assertEquals(Boolean.FALSE, replay.get("success"));
        assertTrue(((String) replay.get("message")).contains("already been handled"));
        assertAmount("6", row("conm_salcontract", 200, "billentry", 2001).get("joinpricebaseqty"));
        // A single applied row yields three flows. The refused replay leaves the entry at 6 base
        // units.
        assertEquals(3, flows().size());
    }

    @Test
    public void wbSalContArWritesEachRouteOntoTheContractEntryWithThreeFlows() throws Exception {
        store("{" + STORE + "}");
        // 2001 is reached directly and through order entry 6002's source fields, and 2002 both as
        // the main bill and through order entry 6001. The row for settlement organisation 12 is
        // expected to change nothing.
        execute("SalConmService", "{method:'wbSalContAr',list:[" + DIRECT_ROW + ","
                + "{arMainBillEntity:'conm_salcontract',soid:200,soentryid:2002,arsettleorgid:11,baseqty:12.0,amount:100.00},"
                + "{arMainBillEntity:'sm_salorder',soid:600,soentryid:6001,arsettleorgid:11,baseqty:12.0,amount:100.00},"
                + "{arMainBillEntity:'sm_salorder',soid:600,soentryid:6002,arsettleorgid:11,baseqty:4.0,amount:40.00},"
                + "{conbillid:200,conbillentryid:2001,arsettleorgid:12,baseqty:1.0,amount:1.00}]}");

        DynamicObject first = row("conm_salcontract", 200, "billentry", 2001);
        // 6 from the direct row plus 4 through order 6002 gives 10. The amounts give 60 + 40 =
        // 100.
        assertAmount("10", first.get("joinpricebaseqty"));
        // 10 pcs = 0.833.. boxes by the material's own conversion, rounded up to the box's two places
        assertAmount("0.84", first.get("joinpriceqty"));
        assertAmount("100", first.get("aramount"));
        DynamicObject second = row("conm_salcontract", 200, "billentry", 2002);
        // 12 + 12 = 24 base units, which is exactly 2 of unit 2. The amounts give 100 + 100 = 200.
        assertAmount("24", second.get("joinpricebaseqty"));
        assertAmount("2", second.get("joinpriceqty"));
        assertAmount("200", second.get("aramount"));

        assertEquals(12, flows().size());
        Map<String, Long> scenes = flows().stream().collect(Collectors.groupingBy(f -> f.getString("scene"), Collectors.counting()));
        assertEquals(Long.valueOf(3), scenes.get("wbSalContAr"));
        assertEquals(Long.valueOf(3), scenes.get("wbSalContArMainBill"));
        assertEquals(Long.valueOf(6), scenes.get("wbSalContArOrderBill"));
        DynamicObject priceQtyFlow = flows().get(0);
        assertEquals(2001L, priceQtyFlow.getLong("billentryid"));
        // The direct row's 6 / 12 comes out exactly at 0.5, so rounding up changes nothing.
        assertAmount("0.5", priceQtyFlow.get("flow"));
    }

    @Test
    public void wbSalContAmountAddsToTheEntriesFoundWithOneFlowEach() throws Exception {
        store("{" + STORE + "}");
        // Entry 9999 does not exist, so only the 20 is applied and one flow is written for
        // aramount.
        execute("SalConmService", "{method:'wbSalContAmount',list:["
                + "{conbillid:200,conbillentryid:2001,amount:20.00},{conbillid:200,conbillentryid:9999,amount:5.00}]}");

        assertAmount("20", row("conm_salcontract", 200, "billentry", 2001).get("aramount"));
        assertEquals(1, flows().size());
        assertEquals("wbSalContAmount", flows().get(0).getString("scene"));
        assertEquals("aramount", flows().get(0).getString("field"));
    }

    @Test
    public void aFailedWriteThrowsAndKeepsNoFlows() throws Exception {
        for (String method : new String[]{"wbSalContAr", "wbSalContAmount"}) {
            // Reloading the store per method gives each failure the same starting data and no
            // flows.
            store("{unwritable:['t_conm_salcontractentry_r']," + STORE + "}");
            try {
                execute("SalConmService", "{method:'" + method + "',list:[" + DIRECT_ROW + "]}");
                fail(method + " should fail");
            } catch (KDBizException e) {
                assertEquals("反写销售合同时，写入数据库失败。", e.getMessage());
            }
            assertTrue(flows().isEmpty());
            assertAmount("0", row("conm_salcontract", 200, "billentry", 2001).get("aramount"));
        }
    }

    @Test
    public void getSalContractEntrysGivesMaterialAndPlanEntriesAndBareIdsNotFound() throws Exception {
        store("{" + STORE + "}");
        // The third request has an unknown id and the text 'null' for entryid.
        List<Map<String, Object>> result = (List<Map<String, Object>>) call("SalConmService", "getSalContractEntrys",
                "[[{entrytype:'billentry',id:200,entryid:2002},{entrytype:'payentry',id:200},{entrytype:'billentry',id:'999',entryid:'null'}]]");

        assertEquals(3, result.size());
        // The billentry request with entryid 2002 returns that entry's seq 2 and lineno "20".
        assertEquals(Arrays.asList(200L, "SC-200", 2002L, 2L, "20"), values(result.get(0)));
        // The payentry request with no entryid is answered with plan entry 2101, seq 1, and no
        // lineno.
        assertEquals(Arrays.asList(200L, "SC-200", 2101L, 1L, null), values(result.get(1)));
        // The unknown id is still answered, as 999 with every other value null, so the result
        // keeps one row per request.
        assertEquals(Arrays.asList(999L, null, null, null, null), values(result.get(2)));

        // Without entryids, contract 201, which has no entries, still appears with its bill
        // number.
        result = (List<Map<String, Object>>) call("SalConmService", "getSalContractEntrys", "[[{entrytype:'billentry',id:200},{entrytype:'billentry',id:201}]]");
        assertEquals(new HashSet<>(Arrays.asList("SC-200", "SC-201")), result.stream().map(bill -> bill.get("billno")).collect(Collectors.toSet()));
    }

    private static List<Object> values(Map<String, Object> entry) {
        // Order of the compared values: bill id, bill number, entry id, seq, lineno.
        return Arrays.asList(entry.get("id"), entry.get("billno"), entry.get("entryid"), entry.get("seq"), entry.get("lineno"));
    }

    @Test
    public void wbPreRecAmountAddsToThePlanEntryAndTheHead() throws Exception {
        store("{" + STORE + "}");
        // 856 goes onto plan entry 2102 (0 → 856) and onto the head (100 → 956).
        assertEquals(Boolean.TRUE, call("SalConmService", "WbPreRecAmount", "[[{sourcepk:200,sourceentrypk:2102,amount:856.00,currencyid:1}]]"));

        assertAmount("856", row("conm_salcontract", 200, "payentry", 2102).get("paidamount"));
        assertAmount("956", stored("conm_salcontract", 200).get("prereceiptamount"));
    }

    @Test
    public void wbRecAmountAddsToTheHead() throws Exception {
        store("{" + STORE + "}");
        // The head goes from 0 to 500.
        assertEquals(Boolean.TRUE, call("SalConmService", "WbRecAmount", "[[{mainbillid:200,paidamount:500.00,currencyid:1}]]"));
        assertAmount("500", stored("conm_salcontract", 200).get("receiptallamount"));
    }

    @Test
    public void directWriteBacksRefuseOtherCurrencyMissingCurrencyDataAndEmptyInput() throws Exception {
        store("{" + STORE + "}");
        try {
            // Currency 2 differs from settlement currency 1. The call throws and prereceiptamount
            // stays at 100.
            call("SalConmService", "WbPreRecAmount", "[[{sourcepk:200,sourceentrypk:2102,amount:856.00,currencyid:2}]]");
            fail("a currency that differs must throw");
        } catch (KDBizException e) {
            assertEquals("反写销售合同时，币种不一致。", e.getMessage());
        }
        assertAmount("100", stored("conm_salcontract", 200).get("prereceiptamount"));
        // Contract 201 lacks exratetable, so the call answers FALSE and receiptallamount stays
        // unset. An empty list also answers FALSE.
        assertEquals(Boolean.FALSE, call("SalConmService", "WbRecAmount", "[[{mainbillid:201,paidamount:500.00,currencyid:1}]]"));
        assertNull(stored("conm_salcontract", 201).get("receiptallamount"));
        assertEquals(Boolean.FALSE, call("SalConmService", "WbRecAmount", "[[]]"));
    }
}
