/*
 * Checks that the purchase over-payment check answers with a map from pay bill id to error
 * message, and leaves out bills that stay within limits. Each check reloads the store with extra
 * rows in front of a fixed contract and order. With the 5% tolerance, the contract allows 2000 ×
 * 1.05 = 2100 in total and the order allows 1050.
 */
package kd.scmc.conm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class PayBillOverPayValServiceTest extends HostCalls {
    /** Contract PC-100 (total 2000, supplier 31, 200 already paid) and order PO-500 (total 1000, supplier 32). */
    private static final String STORE = "bd_supplier:[{id:31,masterid:31},{id:32,masterid:32}],bd_currency:[{id:1,amtprecision:2}],"
            + "conm_purcontract:[{id:100,billno:'PC-100',receivesupplier:{id:31},invoicesupplier:{id:31},settlecurrency:{id:1},"
            + "createtime:'2026-01-05 09:00:00',isallowoverpay:false,billentry:[{id:1001,amountandtax:1130.00},{id:1002,amountandtax:870.00}]}],"
            + "pm_purorderbill:[{id:500,billno:'PO-500',isallowoverpay:false,settlecurrency:{id:1},receivesupplier:{id:32},invoicesupplier:{id:32},"
            + "createtime:'2026-01-10 10:00:00',billentry:[{id:5001,entrysettleorg:{id:11},amountandtax:1000.00,conbillid:0}]}],"
            + "cas_paybill:[{id:8001,billno:'PAY-8001',billstatus:'C',bizdate:'2026-02-01',payee:{id:31},entry:[{id:80011,e_corebillid:100,"
            + "settleorg:{id:11},e_payableamt:200.00,e_refundamt:0.00,e_paymenttype:{id:5,biztype:'202'}}]}]";
    /**
     * Row 1 covers contracts for any supplier and currency; row 2 covers orders only in currency
     * 1.
     */
    private static final String TOLERANCES = "ap_tolerance:[{id:1,targetentity:'conm_purcontract',supplier:0,currency:0,ratio:5},"
            + "{id:2,targetentity:'pm_purorderbill',supplier:0,currency:1,ratio:5}],";
    /**
     * The %s is filled with the pay bill number being rejected.
     */
    private static final String CONTRACT_MESSAGE = "单据编号%s，按采购合同查询的付款单累计付款金额超过采购合同PC-100的价税合计，操作失败，请检查。";

    /**
     * Builds one pay bill JSON with a single entry paying amount against the given core bill, for
     * settlement organisation 11.
     */
    private static String payBill(long id, long payee, String coreBillType, long coreBillId, String amount) {
        return "{id:" + id + ",billno:'PAY-" + id + "',payee:" + payee + ",entry:[{e_corebilltype:'" + coreBillType + "',e_corebillid:" + coreBillId
                + ",e_payableamt:" + amount + ",e_refundamt:0.00,settleorg:11,e_paymenttype_biztype:'202'}]}";
    }

    /**
     * storeExtra is spliced in front of STORE inside one object, so it must end with a comma.
     */
    private static Map<Long, String> check(String storeExtra, String... payBills) throws Exception {
        store("{" + storeExtra + STORE + "}");
        return (Map<Long, String>) call("PurConmService", "payBillOverPayValService", "[[" + String.join(",", payBills) + "]]");
    }

    @Test
    public void payBillsPastAContractTotalAndToleranceGetAnErrorMessage() throws Exception {
        // For the contract, the new 2000 plus the 200 already paid is 2200, which exceeds 2100.
        // For the order, 400 stays within 1050, so only 9001 is reported.
        Map<Long, String> errors = check(TOLERANCES, payBill(9001, 31, "conm_purcontract", 100, "2000.00"),
                payBill(9002, 32, "pm_purorderbill", 500, "400.00"));

        assertEquals(1, errors.size());
        assertEquals(String.format(CONTRACT_MESSAGE, "PAY-9001"), errors.get(9001L));
    }

    @Test
    public void switchedOffOrWithinTheTotalOrToleranceAnswersNoError() throws Exception {
        String pastTheTotal = payBill(9001, 31, "conm_purcontract", 100, "1850.00");
        // 1850 + 200 = 2050 passes the total of 2000. The first check expects no error once the
        // paymentcorebillamtctrl parameter is false, and the last expects none because 2050 stays
        // within 2100. 1700 + 200 = 1900 does not even reach the total.
        assertTrue(check(TOLERANCES + "params:{conm_purcontract:{paymentcorebillamtctrl:false}},", pastTheTotal).isEmpty());
        assertTrue(check(TOLERANCES, payBill(9001, 31, "conm_purcontract", 100, "1700.00")).isEmpty());
        assertTrue(check(TOLERANCES, pastTheTotal).isEmpty());
    }

    @Test
    public void everyPayBillPastToleranceGetsItsMessageAndAnUnmatchedToleranceIsStrict() throws Exception {
        // 1000 + 1000 + 200 = 2200 exceeds 2100, and both bills of the batch get a message, not
        // just the one that crosses the limit.
        Map<Long, String> errors = check(TOLERANCES, payBill(9001, 31, "conm_purcontract", 100, "1000.00"),
                payBill(9003, 31, "conm_purcontract", 100, "1000.00"));
        assertEquals(2, errors.size());
        assertEquals(String.format(CONTRACT_MESSAGE, "PAY-9003"), errors.get(9003L));

        // A tolerance for supplier 99 does not apply to supplier 31, so the plain total of 2000 is
        // the limit and 2050 fails.
        errors = check("ap_tolerance:[{id:1,targetentity:'conm_purcontract',supplier:99,currency:0,ratio:5}],",
                payBill(9001, 31, "conm_purcontract", 100, "1850.00"));
        assertEquals(String.format(CONTRACT_MESSAGE, "PAY-9001"), errors.get(9001L));
    }

    @Test
    public void payBillsOnAContractAndOnItsOrderCountTogether() throws Exception {
        // Setting conbillid to 100 ties the order to the contract. 1600 + 400 + 200 = 2200 then
        // exceeds 2100, although the contract's own 1800 would not.
        store("{" + TOLERANCES + STORE.replace("conbillid:0", "conbillid:100") + "}");
        Map<Long, String> errors = (Map<Long, String>) call("PurConmService", "payBillOverPayValService", "[[" + payBill(9001, 31,
                "conm_purcontract", 100, "1600.00") + "," + payBill(9002, 32, "pm_purorderbill", 500, "400.00") + "]]");

        assertEquals(String.format(CONTRACT_MESSAGE, "PAY-9001"), errors.get(9001L));
    }

    @Test
    public void apLockedAmountsPushAPrepaymentOverInTheSecondPass() throws Exception {
        // The locked 700 from the AP bill plus the new 400 makes 1100, which exceeds the order's
        // 1050.
        Map<Long, String> errors = check(TOLERANCES + "ap_finapbill:[{id:1,org:{id:11},supplier:{id:32},entry:["
                + "{id:11,corebilltype:'pm_purorderbill',corebillid:500,lockedamt:700.00}]}],", payBill(9002, 32, "pm_purorderbill", 500, "400.00"));

        assertEquals("单据编号PAY-9002，按采购订单查询的付款单累计付款金额超过采购订单PO-500的价税合计，操作失败，请检查。", errors.get(9002L));
    }
}
