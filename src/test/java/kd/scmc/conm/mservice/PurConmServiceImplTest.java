/*
 * Exercises the purchase contract service through the host: transaction write-backs of AP
 * quantities and amounts and their replay guard, the contract amount write-back, failed writes,
 * the over-pay query, and the direct paid, prepaid and joined write-backs with their currency
 * checks.
 */
package kd.scmc.conm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class PurConmServiceImplTest extends HostCalls {
    /**
     * Unit 1 has precision 0 and rounds half up; unit 2 has precision 2 and rounds down. The only
     * conversion, for any material, is unit 2 = 12 of unit 1. Order entry 5001 reaches contract
     * entry 1002 only through its source fields, and 5002 reaches 1001 through its contract
     * fields.
     */
    private static final String WRITE_BACK_STORE = "bd_material:[{id:7,masterid:7}],"
            + "bd_measureunits:[{id:1,precision:0,precisionaccount:'1'},{id:2,precision:2,precisionaccount:'2'}],"
            + "bd_measureunitconv:[{id:1,material:0,measureunit:2,desmuid:1,numerator:12,denominator:1}],"
            + "conm_purcontract:[{id:100,billno:'PC-100',supplier:{id:31},billentry:["
            + "{id:1001,material:{id:7,masterid:7},unit:{id:2},baseunit:{id:1},entrysettleorg:{id:11},baseqty:240,amountandtax:1130.00,payablepriceqty:0,payablebaseqty:0,payableamount:0},"
            + "{id:1002,material:{id:7,masterid:7},unit:{id:2},baseunit:{id:1},entrysettleorg:{id:11},baseqty:120,amountandtax:870.00,payablepriceqty:0,payablebaseqty:0,payableamount:0}]}],"
            + "pm_purorderbill:[{id:500,billno:'PO-500',billentry:["
            + "{id:5001,conbillentity:'',conbillid:0,conbillentryid:0,srcbillentity:'conm_purcontract',srcbillid:100,srcbillentryid:1002},"
            + "{id:5002,conbillentity:'conm_purcontract',conbillid:100,conbillentryid:1001}]}]";
    /**
     * Addresses contract entry 1001 directly. Its 12 base units equal exactly 1 of unit 2.
     */
    private static final String DIRECT_ROW = "{conbillid:100,conbillentryid:1001,apsettleorgid:11,baseqty:12.0,amount:100.00}";
    /**
     * The prepaid head of 500 equals the two prepayment entries, 300 + 200. Contract 101 has no
     * exratetable, which the direct write-backs expect to refuse.
     */
    private static final String WB_STORE = "{conm_purcontract:["
            + "{id:100,billno:'PC-100',settlecurrency:{id:1},exratetable:{id:1},paidpreallamount:500.00,paidallamount:0.00,"
            + "billentry:[{id:1001,payablepriceqty:1.00}],payentry:[{id:1101,isprepay:true,paidamount:300.00,joinpayamount:300.00},"
            + "{id:1102,isprepay:false,paidamount:0.00,joinpayamount:0.00},{id:1103,isprepay:true,paidamount:200.00,joinpayamount:200.00}]},"
            + "{id:101,billno:'PC-101',settlecurrency:{id:1},payentry:[{id:1111,paidamount:0.00,joinpayamount:0.00}]}]}";

    @Test
    public void transactionEntryRefusesAReplayAndWritesNothing() throws Exception {
        store("{" + WRITE_BACK_STORE + "}");
        String call = "{method:'wbPurContAp',list:[" + DIRECT_ROW + "]}";
        // The first call writes 12 base units and three flows: price quantity, base quantity and
        // amount.
        assertEquals(Boolean.TRUE, execute("PurConmService", call).get("success"));

        // The replay is refused, so the entry keeps 12 instead of 24 and no further flows appear.
        Map<String, Object> replay = execute("PurConmService", call);
        assertEquals(Boolean.FALSE, replay.get("success"));
        assertTrue(((String) replay.get("message")).contains("already been handled"));
        assertAmount("12", row("conm_purcontract", 100, "billentry", 1001).get("payablebaseqty"));
        assertEquals(3, flows().size());
    }

    @Test
    public void wbPurContApWritesEachRouteOntoTheContractEntryWithThreeFlows() throws Exception {
        store("{" + WRITE_BACK_STORE + "}");
        // The five rows reach the entries in different ways. The direct row goes to 1001, the
        // main-bill row to 1002, order entry 5001 by its source to 1002, and order entry 5002 to
        // 1001 even with the entity name in upper case. The final row is for settlement
        // organisation 12 while the entry's is 11, and it is expected to change nothing.
        execute("PurConmService", "{method:'wbPurContAp',list:[" + DIRECT_ROW + ","
                + "{apMainBillEntity:'conm_purcontract',poid:100,poentryid:1002,apsettleorgid:11,baseqty:20.0,amount:50.00},"
                + "{apMainBillEntity:'pm_purorderbill',poid:500,poentryid:5001,apsettleorgid:11,baseqty:4.0,amount:10.00},"
                + "{apMainBillEntity:'PM_PURORDERBILL',poid:500,poentryid:5002,apsettleorgid:11,baseqty:8.0,amount:20.00},"
                + "{conbillid:100,conbillentryid:1001,apsettleorgid:12,baseqty:1.0,amount:1.00}]}");

        DynamicObject first = row("conm_purcontract", 100, "billentry", 1001);
        // 1001 collects 12 from the direct row and 8 from order entry 5002, which is 20. The
        // organisation-12 row adds nothing.
        assertAmount("20", first.get("payablebaseqty"));
        // 20 pcs = 1.666.. boxes, rounded down to the box's two places
        assertAmount("1.66", first.get("payablepriceqty"));
        // The amounts for 1001 add up to 100 + 20 = 120.
        assertAmount("120", first.get("payableamount"));
        DynamicObject second = row("conm_purcontract", 100, "billentry", 1002);
        // 1002 collects 20 from the main-bill row and 4 through order 5001, which is 24, or 2 of
        // unit 2. Its amount is 50 + 10 = 60.
        assertAmount("24", second.get("payablebaseqty"));
        assertAmount("2", second.get("payablepriceqty"));
        assertAmount("60", second.get("payableamount"));

        // Four applied rows times three fields gives twelve flows. The two order rows account for
        // six of them.
        assertEquals(12, flows().size());
        Map<String, Long> scenes = flows().stream().collect(Collectors.groupingBy(f -> f.getString("scene"), Collectors.counting()));
        assertEquals(Long.valueOf(3), scenes.get("wbPurContAp"));
        assertEquals(Long.valueOf(3), scenes.get("wbPurContApMainBill"));
        assertEquals(Long.valueOf(6), scenes.get("wbPurContApOrderBill"));
        // The first flow is the direct row's price quantity, 12 / 12 = 1. Its primary key is
        // expected to be set once saved.
        DynamicObject priceQtyFlow = flows().get(0);
        assertEquals("payablepriceqty", priceQtyFlow.getString("field"));
        assertAmount("1", priceQtyFlow.get("flow"));
        assertNotNull(priceQtyFlow.getPkValue());
    }

    @Test
    public void wbPurContAmountAddsToTheEntriesFoundWithOneFlowEach() throws Exception {
        store("{" + WRITE_BACK_STORE + "}");
        // Entry 9999 does not exist, so only the 30 is applied, with a single flow.
        execute("PurConmService", "{method:'wbPurContAmount',list:["
                + "{conbillid:100,conbillentryid:1001,amount:30.00},{conbillid:100,conbillentryid:9999,amount:5.00}]}");

        assertAmount("30", row("conm_purcontract", 100, "billentry", 1001).get("payableamount"));
        assertEquals(1, flows().size());
        DynamicObject flow = flows().get(0);
        assertEquals("wbPurContAmount", flow.getString("scene"));
        assertEquals(1001L, flow.getLong("billentryid"));
        assertAmount("30", flow.get("flow"));
    }

    @Test
    public void aFailedWriteThrowsKeepsNoFlowsAndLeavesTheCallRepeatable() throws Exception {
        for (String method : new String[]{"wbPurContAp", "wbPurContAmount"}) {
            // The store is reloaded for each method, so both methods start from the same
            // unwritable entry table.
            store("{unwritable:['t_conm_purcontractentry_r']," + WRITE_BACK_STORE + "}");
            // The second attempt fails with the same message, so the failed first call did not
            // leave the transaction marked as handled.
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    execute("PurConmService", "{method:'" + method + "',list:[" + DIRECT_ROW + "]}");
                    fail(method + " should fail");
                } catch (KDBizException e) {
                    assertEquals("反写采购合同时，写入数据库失败。", e.getMessage());
                }
            }
            // No flow survives and the entry keeps 0, so the failure rolls back both the write and
            // its records.
            assertTrue(flows().isEmpty());
            assertAmount("0", row("conm_purcontract", 100, "billentry", 1001).get("payableamount"));
        }
    }

    @Test
    public void queryOverPayParamAndAmountGivesHeadsPrepaymentSumsAndEntries() throws Exception {
        store("{conm_purcontract:["
                + "{id:100,billno:'PC-100',isallowoverpay:false,invoicesupplier:{id:31},settlecurrency:{id:1},createtime:'2026-01-05 09:00:00',"
                + "billentry:[{id:1001,seq:1,entrysettleorg:{id:11},amount:100.00,amountandtax:113.00,baseqty:10},"
                + "{id:1002,seq:2,entrysettleorg:{id:11},amount:200.00,amountandtax:226.00,baseqty:20}],"
                + "payentry:[{id:1,isprepay:true,pretimepoint:'A',payamount:30.00},{id:2,isprepay:true,pretimepoint:' ',payamount:20.00},"
                + "{id:3,isprepay:true,pretimepoint:'B',payamount:40.00},{id:4,isprepay:false,pretimepoint:'A',payamount:50.00}]},"
                + "{id:101,billno:'PC-101',invoicesupplier:{id:32},settlecurrency:{id:1},createtime:'2026-01-06',"
                + "billentry:[{id:1011,seq:1,entrysettleorg:{id:11},amountandtax:1.00},{id:1012,seq:2,entrysettleorg:{id:12},amountandtax:2.00}]}]}");
        // Map keys are contract ids as strings. An empty list asks for every entry of contract
        // 100, while [1012] narrows contract 101 to that entry.
        List<Map<String, Object>> result = (List<Map<String, Object>>) call("PurConmService", "queryOverPayParamAndAmount", "[{'100':[],'101':[1012]}]");
        // Sorted by billid because the service's result order is not relied upon.
        result.sort(Comparator.comparing(bill -> (Long) bill.get("billid")));

        assertEquals(2, result.size());
        Map<String, Object> whole = result.get(0);
        assertEquals("PC-100", whole.get("billno"));
        assertEquals(Boolean.FALSE, whole.get("isallowoverpay"));
        assertEquals(31L, whole.get("invoicesupplier"));
        // Only 50 of the 140 in plan amounts is expected as the prepayment sum.
        assertAmount("50", whole.get("sumprepayamount"));
        assertEquals(2, ((List<?>) whole.get("entryinfo")).size());

        Map<String, Object> part = result.get(1);
        // Contract 101 has no isallowoverpay value, and the result is expected to report TRUE.
        assertEquals(Boolean.TRUE, part.get("isallowoverpay"));
        assertAmount("0", part.get("sumprepayamount"));
        List<Map<String, Object>> entries = (List<Map<String, Object>>) part.get("entryinfo");
        assertEquals(1, entries.size());
        assertEquals(1012L, entries.get(0).get("entryid"));
        assertEquals(12L, entries.get(0).get("settleorg"));
        assertEquals(2, entries.get(0).get("seq"));
    }

    @Test
    public void wbPrePaidAmountAddsAPaymentAndTakesARefundFromTheLastPrepaymentsBackwards() throws Exception {
        store(WB_STORE);
        // Paying 80 onto entry 1102 raises the head from 500 to 580.
        assertEquals(Boolean.TRUE, call("PurConmService", "WbPrePaidAmount",
                "[[{sourcepk:100,sourceentrypk:1102,amount:80.00,issuccess:true,currencypk:1}]]"));
        // The refund of 250 first empties 1103 (200), then takes 50 from 1101, leaving 250. 1102
        // is not a prepayment entry and keeps its 80. The head drops to 580 − 250 = 330.
        assertEquals(Boolean.TRUE, call("PurConmService", "WbPrePaidAmount",
                "[[{sourcepk:100,operate:'refund',refundamt:250.00,currencypk:1}]]"));

        assertAmount("330", stored("conm_purcontract", 100).get("paidpreallamount"));
        assertAmount("250", row("conm_purcontract", 100, "payentry", 1101).get("paidamount"));
        assertAmount("250", row("conm_purcontract", 100, "payentry", 1101).get("joinpayamount"));
        assertAmount("80", row("conm_purcontract", 100, "payentry", 1102).get("paidamount"));
        assertAmount("0", row("conm_purcontract", 100, "payentry", 1103).get("paidamount"));
    }

    @Test
    public void wbPaidAmountAddsEachRowToTheHead() throws Exception {
        store(WB_STORE);
        // Both rows target contract 100, so the head becomes 0 + 300 + 50 = 350.
        assertEquals(Boolean.TRUE, call("PurConmService", "WbPaidAmount",
                "[[{mainbillid:100,paidamount:300.00,currencyid:1},{mainbillid:100,paidamount:50.00,currencyid:1}]]"));
        assertAmount("350", stored("conm_purcontract", 100).get("paidallamount"));
    }

    @Test
    public void wbJoinAmountAddsToThePlanEntry() throws Exception {
        store(WB_STORE);
        // The plan entry goes from 0 to 40.
        assertEquals(Boolean.TRUE, call("PurConmService", "WbJoinAmount",
                "[[{mainbillid:100,mainbillentryid:1102,joinamount:40.00,currencyid:1}]]"));
        assertAmount("40", row("conm_purcontract", 100, "payentry", 1102).get("joinpayamount"));
    }

    @Test
    public void wbJoinPayableQtyAddsToTheContractEntry() throws Exception {
        store(WB_STORE);
        // The stored 1.00 plus 2.00 gives 3.
        assertEquals(Boolean.TRUE, call("PurConmService", "WbJoinPayableQty", "[[{mainbillid:100,mainbillentryid:1001,qty:2.00}]]"));
        assertAmount("3", row("conm_purcontract", 100, "billentry", 1001).get("payablepriceqty"));
    }

    @Test
    public void directWriteBacksRefuseOtherCurrencyMissingCurrencyDataAndEmptyInput() throws Exception {
        store(WB_STORE);
        try {
            // Currency 2 differs from the contract's settlement currency 1. The call throws and
            // the head stays at 0.
            call("PurConmService", "WbPaidAmount", "[[{mainbillid:100,paidamount:300.00,currencyid:2}]]");
            fail("a currency that differs must throw");
        } catch (KDBizException e) {
            assertEquals("反写采购合同时，币种不一致。", e.getMessage());
        }
        assertAmount("0", stored("conm_purcontract", 100).get("paidallamount"));
        // Contract 101 lacks exratetable, so the call answers FALSE and leaves the plan entry at
        // 0. An empty list also answers FALSE.
        assertEquals(Boolean.FALSE, call("PurConmService", "WbJoinAmount",
                "[[{mainbillid:101,mainbillentryid:1111,joinamount:40.00,currencyid:1}]]"));
        assertAmount("0", row("conm_purcontract", 101, "payentry", 1111).get("joinpayamount"));
        assertEquals(Boolean.FALSE, call("PurConmService", "WbPrePaidAmount", "[[]]"));
    }
}
