/*
 * Tests the purse-account jobs on one example purse, reading its balance from ACMTSBBL and its
 * postings from ACMTSBCD. The withdraw and cancel helpers build "NAME=value" field lists for run,
 * naming the purse by APP_SEQ_NO. Cancels identify the earlier posting by its reply's GWA
 * accounting date and journal number. exampleCredit fakes such a reply for a 50.00 credit in the
 * example data, so deposit cancels can target a posting the test never made.
 */
package com.brinofen.acm.atc;

import static org.junit.Assert.assertEquals;

import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;

import java.util.Map;

import org.junit.Test;

/** Purse-account jobs on the example purse 6000000000000001 (200.00 of fund type 1). */
public class PurseAccountTest extends HostTestBase {
    private static final String PURSE = "6000000000000001";
    /**
     * Journal number of the example 50.00 credit on the purse.
     */
    private static final String CREDIT_JRN = "10000000000000000001";

    /**
     * Every withdrawal shares ORD_NO PWD001 unless overridden, and repeated withdrawals in one
     * test still succeed.
     */
    private HiETF withdraw(String amt, String... more) throws Exception {
        String[] fields = { "APP_SEQ_NO=" + PURSE, "CAP_TYP=1", "AC_TYP=100", "AMT=" + amt,
                "TX_CD=WD01", "TX_TYP=07", "BUS_TYP=0701", "ORD_TYP=01", "ORD_NO=PWD001" };
        String[] all = new String[fields.length + more.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return run("PurseAccountWithdraw", all);
    }

    /**
     * The five fixed fields come first, then the caller's extras, such as OLD_JRN_NO_SEQ,
     * MIN_CHK_FLG or GWA.AC_DT.
     */
    private HiETF cancel(String component, HiETF old, String amt, String... more) throws Exception {
        String[] fields = new String[5 + more.length];
        fields[0] = "OLD_APP_SEQ_NO=" + PURSE;
        fields[1] = "OLD_CAP_TYP=1";
        fields[2] = "OLD_AMT=" + amt;
        fields[3] = "OLD_AC_DT=" + get(old, "GWA", "AC_DT");
        fields[4] = "OLD_JRN_NO=" + get(old, "GWA", "JRN_NO");
        System.arraycopy(more, 0, fields, 5, more.length);
        return run(component, fields);
    }

    /** The example credit, as the message of the posting a deposit cancel names. */
    private HiETF exampleCredit() throws Exception {
        // The accounting date is read from the stored credit so OLD_AC_DT matches it on any run
        // date.
        HiETF msg = new HiMessage().getETFBody();
        HiETF gwa = msg.appendNode("GWA");
        gwa.setChildValue("AC_DT", row("SELECT AC_DT FROM ACMTSBCD WHERE JRN_NO = ?", CREDIT_JRN).get("AC_DT"));
        gwa.setChildValue("JRN_NO", CREDIT_JRN);
        return msg;
    }

    private String balance() throws Exception {
        return row("SELECT CUR_AC_BAL FROM ACMTSBBL WHERE SUB_AC = ? AND CAP_TYP = '1'", PURSE).get("CUR_AC_BAL");
    }

    private Map<String, String> detail(HiETF msg) throws Exception {
        return row("SELECT * FROM ACMTSBCD WHERE JRN_NO = ?", get(msg, "GWA", "JRN_NO"));
    }

    @Test
    public void withdrawDebitsPurseAndWritesDetail() throws Exception {
        // 200-30=170. The detail row also carries the purse holder's city from the example data.
        HiETF msg = withdraw("30");
        assertEquals("ACM00000", code(msg));
        assertEquals("170.00", msg.getChildNode("OUT_DAT").getChildValue("CUR_AC_BAL"));
        assertEquals("170.00", balance());
        Map<String, String> dtl = detail(msg);
        assertEquals("30.00", dtl.get("DR_AMT"));
        assertEquals("170.00", dtl.get("BAL"));
        assertEquals("Beijing", dtl.get("USR_CITY_NM"));
    }

    @Test
    public void withdrawOverBalanceIsRefused() throws Exception {
        // One cent over the 200 balance is refused, and nothing is debited.
        assertEquals("ACM20012", code(withdraw("200.01")));
        assertEquals("200.00", balance());
    }

    @Test
    public void withdrawCancelReversesOneOfTwoWithdrawals() throws Exception {
        // After 30 and 20 the purse holds 150. Cancelling the first restores 30 (180) and flags
        // only that posting.
        HiETF first = withdraw("30");
        HiETF second = withdraw("20");
        HiETF msg = cancel("PurseAccountWithdrawCancel", first, "30", "OLD_JRN_NO_SEQ=1");
        assertEquals("ACM00000", code(msg));
        assertEquals("1", msg.getChildNode("OUT_AC_INF").getChildValue("CAP_TYP"));
        assertEquals("180.00", balance());
        assertEquals("-30.00", detail(msg).get("DR_AMT"));
        assertEquals("C", detail(first).get("RVS_TX_TYP"));
        assertEquals("N", detail(second).get("RVS_TX_TYP"));

        // The second withdrawal is cancelled without OLD_JRN_NO_SEQ, bringing the purse back to
        // 200.
        assertEquals("ACM00000", code(cancel("PurseAccountWithdrawCancel", second, "20")));
        assertEquals("200.00", balance());
        assertEquals("C", detail(second).get("RVS_TX_TYP"));
    }

    @Test
    public void cancelBySequenceMarksThatPosting() throws Exception {
        // Both withdrawals share journal J1 at sequences 1 and 5.
        HiETF first = withdraw("30", "GWA.JRN_NO=J1");
        withdraw("30", "GWA.JRN_NO=J1", "GWA.JRN_SEQ=5");
        assertEquals("ACM00000", code(cancel("PurseAccountWithdrawCancel", first, "30", "OLD_JRN_NO_SEQ=1")));
        // Copies the example credit as a sequence-5 row so the deposit cancel also has two
        // candidates under one journal number.
        sql("INSERT INTO ACMTSBCD (AC_DT, JRN_NO, JRN_SEQ, SUB_AC, CAP_TYP, CR_AMT, RVS_TX_FLG, RVS_TX_TYP)"
                + " SELECT AC_DT, JRN_NO, 5, SUB_AC, CAP_TYP, CR_AMT, 'N', 'N' FROM ACMTSBCD WHERE JRN_NO = '"
                + CREDIT_JRN + "'");
        assertEquals("ACM00000", code(cancel("PurseAccountDepositCancel", exampleCredit(), "50",
                "OLD_JRN_NO_SEQ=1")));
        for (String jrnNo : new String[] { "J1", CREDIT_JRN }) {
            String sql = "SELECT RVS_TX_TYP FROM ACMTSBCD WHERE JRN_NO = ? AND JRN_SEQ = ?";
            assertEquals("C", row(sql, jrnNo, "1").get("RVS_TX_TYP"));
            assertEquals("N", row(sql, jrnNo, "5").get("RVS_TX_TYP"));
        }
    }

    @Test
    public void withdrawCancelOfCancelledPostingIsRefused() throws Exception {
        HiETF old = withdraw("30");
        assertEquals("ACM00000", code(cancel("PurseAccountWithdrawCancel", old, "30")));
        // The posting is already cancelled: naming sequence 1 gives ACM20103, while omitting it
        // gives ACM20102.
        assertEquals("ACM20103", code(cancel("PurseAccountWithdrawCancel", old, "30", "OLD_JRN_NO_SEQ=1")));
        assertEquals("ACM20102", code(cancel("PurseAccountWithdrawCancel", old, "30")));
        assertEquals("200.00", balance());
    }

    @Test
    public void depositCancelReversesExampleCredit() throws Exception {
        // Cancelling the 50 credit leaves 150 and flags the credit C. A second cancel naming
        // sequence 1 gives ACM20103.
        HiETF msg = cancel("PurseAccountDepositCancel", exampleCredit(), "50");
        assertEquals("ACM00000", code(msg));
        assertEquals("1", msg.getChildNode("OUT_DAT").getChildValue("CAP_TYP"));
        assertEquals("150.00", balance());
        assertEquals("-50.00", detail(msg).get("CR_AMT"));
        assertEquals("C", row("SELECT RVS_TX_TYP FROM ACMTSBCD WHERE JRN_NO = ?", CREDIT_JRN).get("RVS_TX_TYP"));
        assertEquals("ACM20103", code(cancel("PurseAccountDepositCancel", exampleCredit(), "50",
                "OLD_JRN_NO_SEQ=1")));
    }

    @Test
    public void depositCancelWithMinimumCheckKeepsTheBalanceFromGoingBelowZero() throws Exception {
        withdraw("180");
        // With MIN_CHK_FLG=Y, removing the 50 credit from 20 would leave -30, so it is refused
        // with ACM20012.
        assertEquals("ACM20012", code(cancel("PurseAccountDepositCancel", exampleCredit(), "50", "MIN_CHK_FLG=Y")));
        assertEquals("20.00", balance());
    }

    @Test
    public void depositCancelOnAnotherDayOrAmountIsRefused() throws Exception {
        // A cancel dated 29991231 does not match the credit's day, giving ACM20104. Amount 5 does
        // not match the 50 credited, giving ACM20101.
        assertEquals("ACM20104", code(cancel("PurseAccountDepositCancel", exampleCredit(), "50",
                "GWA.AC_DT=29991231")));
        assertEquals("ACM20101", code(cancel("PurseAccountDepositCancel", exampleCredit(), "5",
                "OLD_JRN_NO_SEQ=1")));
        assertEquals("200.00", balance());
    }
}
