/*
 * Drives the host's main-account jobs (deposit, withdraw, their cancels, the BSP variants, hold
 * and release) against account AC and checks both the reply codes and the rows left in ACMTACBL,
 * ACMTCDDT and ACMTHOLD. The helpers post, cancel, hold and release build "NAME=value" field lists
 * with defaults first and caller extras after, and pass them to run. bal, detail and holdRow read
 * back the balance, journal-detail and hold rows. The assertions assume the account starts each
 * test with a zero fund-type-1 balance, so every test first deposits what it needs.
 */
package com.brinofen.acm.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinofen.message.HiETF;

import java.util.Map;

import org.junit.Test;

/** Postings on a main account, their cancels, the BSP twins, and holds, through the host. */
public class MainAccountTest extends HostTestBase {
    /**
     * Main account used by every helper in this class; maximumBalanceFromRiskControlOrAccount is
     * the only test that also uses another account.
     */
    static final String AC = "1000000000000001";

    /**
     * Extra fields go after the defaults, and tests pass same-name fields such as "ORD_NO=" or
     * "CAP_TYP=2" there to override a default. ORD_NO is derived from the amount, so post(job,
     * "100") sends ORD_NO=ORD100 (checked in the deposit test), and two posts of the same amount
     * share an order number unless the caller overrides it.
     */
    HiETF post(String job, String amt, String... more) throws Exception {
        String[] fields = { "AC_NO=" + AC, "CAP_TYP=1", "AMT=" + amt, "TX_CD=TX01", "TX_TYP=01",
                "BUS_TYP=0101", "ORD_TYP=01", "ORD_NO=ORD" + amt };
        String[] all = new String[fields.length + more.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return run(job, all);
    }

    /**
     * Names the earlier posting by account, fund type 1, the given amount, and the AC_DT and
     * JRN_NO from the posting's GWA node. An optional acDt sets the cancel's own accounting date,
     * which otherwise defaults to the posting's date so the cancel falls on the same day.
     */
    HiETF cancel(String job, HiETF posting, String amt, String... acDt) throws Exception {
        HiETF gwa = posting.getChildNode("GWA");
        return run(job, "OLD_AC_NO=" + AC, "OLD_CAP_TYP=1", "OLD_AMT=" + amt,
                "OLD_AC_DT=" + gwa.getChildValue("AC_DT"), "OLD_JRN_NO=" + gwa.getChildValue("JRN_NO"),
                "GWA.AC_DT=" + (acDt.length > 0 ? acDt[0] : gwa.getChildValue("AC_DT")));
    }

    /**
     * Fund type 1 balance row of AC, the only fund type most tests touch.
     */
    Map<String, String> bal() throws Exception {
        return row("SELECT * FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP = '1'", AC);
    }

    /**
     * The detail row is found through the JRN_NO the host returned in the reply's GWA node.
     */
    Map<String, String> detail(HiETF msg) throws Exception {
        return row("SELECT * FROM ACMTCDDT WHERE JRN_NO = ?", msg.getChildNode("GWA").getChildValue("JRN_NO"));
    }

    @Test
    public void depositCreditsBalanceAndWritesDetail() throws Exception {
        HiETF msg = post("MainAccountDeposit", "100");
        assertEquals("ACM00000", code(msg));
        assertEquals("100.00", msg.getChildNode("OUT_DAT").getChildValue("CUR_AC_BAL"));
        assertEquals("100.00", bal().get("CUR_AC_BAL"));
        // A plain deposit leaves the not-yet-settled balance at zero, unlike the NOT_TX_FLG=Y
        // deposit in cancelOfUnsettledDepositTakesItOffNotTxBalance.
        assertEquals("0.00", bal().get("NOT_TX_AVA_BAL"));
        Map<String, String> dtl = detail(msg);
        assertEquals("100.00", dtl.get("CR_AMT"));
        assertEquals("100.00", dtl.get("BAL"));
        assertEquals("ORD100", dtl.get("ORD_NO"));
        assertNull(dtl.get("NOT_TX_AMT"));
    }

    @Test
    public void withdrawDebitsBalanceAndWritesDetail() throws Exception {
        post("MainAccountDeposit", "100");
        HiETF msg = post("MainAccountWithdraw", "30");
        assertEquals("ACM00000", code(msg));
        // 100 deposited minus 30 withdrawn gives 70, and the detail row's BAL records that running
        // balance.
        assertEquals("70.00", bal().get("CUR_AC_BAL"));
        assertEquals("30.00", detail(msg).get("DR_AMT"));
        assertEquals("70.00", detail(msg).get("BAL"));
    }

    @Test
    public void depositCancelReversesThatDepositOnce() throws Exception {
        post("MainAccountDeposit", "100");
        // Two deposits are made so a correct cancel leaves 100, not 0 or 50.
        HiETF dep = post("MainAccountDeposit", "50");
        HiETF msg = cancel("MainAccountDepositCancel", dep, "50");
        assertEquals("ACM00000", code(msg));
        assertEquals("1", msg.getChildNode("OUT_DAT").getChildValue("CAP_TYP"));
        assertEquals("100.00", bal().get("CUR_AC_BAL"));
        assertEquals("0.00", bal().get("NOT_TX_AVA_BAL"));
        // The cancel writes its own detail row with a negative credit, and the original row is
        // flagged C.
        assertEquals("-50.00", detail(msg).get("CR_AMT"));
        assertEquals("C", detail(dep).get("RVS_TX_TYP"));
        // Cancelling the same posting again is refused with ACM20102.
        assertEquals("ACM20102", code(cancel("MainAccountDepositCancel", dep, "50")));
    }

    @Test
    public void cancelOfUnsettledDepositTakesItOffNotTxBalance() throws Exception {
        // With NOT_TX_FLG=Y the 60 is also counted in NOT_TX_AVA_BAL, and the cancel takes it back
        // to 0.
        HiETF dep = post("MainAccountDeposit", "60", "NOT_TX_FLG=Y");
        assertEquals("60.00", bal().get("NOT_TX_AVA_BAL"));
        assertEquals("60.00", detail(dep).get("NOT_TX_AMT"));
        assertEquals("ACM00000", code(cancel("MainAccountDepositCancel", dep, "60")));
        assertEquals("0.00", bal().get("NOT_TX_AVA_BAL"));
    }

    @Test
    public void withdrawCancelRestoresBalance() throws Exception {
        post("MainAccountDeposit", "100");
        HiETF wd = post("MainAccountWithdraw", "30");
        HiETF msg = cancel("MainAccountWithdrawCancel", wd, "30");
        assertEquals("ACM00000", code(msg));
        assertEquals("1", msg.getChildNode("OUT_DAT").getChildValue("CAP_TYP"));
        assertEquals("100.00", bal().get("CUR_AC_BAL"));
        assertEquals("-30.00", detail(msg).get("DR_AMT"));
        assertEquals("C", detail(wd).get("RVS_TX_TYP"));
    }

    /**
     * Each job posts twice under one journal number, the second time at JRN_SEQ 5.
     * OLD_JRN_NO_SEQ=1 must select only the first posting, which the host stored at sequence 1
     * because no JRN_SEQ was given.
     */
    @Test
    public void cancelBySequenceMarksThatPosting() throws Exception {
        // The opening 100 covers the two 25 withdrawals in the second loop pass.
        post("MainAccountDeposit", "100");
        String[][] jobs = { { "MainAccountDeposit", "JD" }, { "MainAccountWithdraw", "JW" } };
        for (String[] job : jobs) {
            HiETF first = post(job[0], "25", "GWA.JRN_NO=" + job[1], "ORD_NO=" + job[1] + "1");
            post(job[0], "25", "GWA.JRN_NO=" + job[1], "GWA.JRN_SEQ=5", "ORD_NO=" + job[1] + "5");
            HiETF gwa = first.getChildNode("GWA");
            assertEquals("ACM00000", code(run(job[0] + "Cancel", "OLD_AC_NO=" + AC, "OLD_CAP_TYP=1", "OLD_AMT=25",
                    "OLD_AC_DT=" + gwa.getChildValue("AC_DT"), "OLD_JRN_NO=" + job[1], "OLD_JRN_NO_SEQ=1")));
            String sql = "SELECT RVS_TX_TYP FROM ACMTCDDT WHERE JRN_NO = ? AND JRN_SEQ = ?";
            assertEquals("C", row(sql, job[1], "1").get("RVS_TX_TYP"));
            assertEquals("N", row(sql, job[1], "5").get("RVS_TX_TYP"));
        }
    }

    @Test
    public void bspDepositAndWithdrawPostWithoutOrder() throws Exception {
        // The BSP jobs carry no ORD_TYP or ORD_NO and still post: 100 in, 40 out, 60 left.
        HiETF dep = run("BSPMainAccountDeposit", "AC_NO=" + AC, "CAP_TYP=1", "AMT=100", "TX_CD=TX01",
                "TX_TYP=01", "BUS_TYP=0101");
        assertEquals("ACM00000", code(dep));
        HiETF wd = run("BSPMainAccountWithdraw", "AC_NO=" + AC, "CAP_TYP=1", "AMT=40", "TX_CD=TX02",
                "TX_TYP=02", "BUS_TYP=0201");
        assertEquals("ACM00000", code(wd));
        assertEquals("60.00", bal().get("CUR_AC_BAL"));
        assertEquals("100.00", detail(dep).get("CR_AMT"));
        assertEquals("40.00", detail(wd).get("DR_AMT"));
    }

    @Test
    public void harmlessMistakesAreAnsweredAndWriteNothing() throws Exception {
        // A zero amount is answered with ACM20097. An empty or missing field (blank ORD_NO, blank
        // OLD_AMT, or the BSP withdraw without TX_TYP) is answered with ACM20075.
        HiETF dep = post("MainAccountDeposit", "100");
        assertEquals("ACM20097", code(post("MainAccountDeposit", "0")));
        assertEquals("ACM20075", code(post("MainAccountWithdraw", "10", "ORD_NO=")));
        assertEquals("ACM20097", code(cancel("MainAccountDepositCancel", dep, "0")));
        assertEquals("ACM20075", code(cancel("MainAccountWithdrawCancel", dep, "")));
        assertEquals("ACM20097", code(run("BSPMainAccountDeposit", "AC_NO=" + AC, "CAP_TYP=1", "AMT=0",
                "TX_CD=TX01", "TX_TYP=01", "BUS_TYP=0101")));
        assertEquals("ACM20075", code(run("BSPMainAccountWithdraw", "AC_NO=" + AC, "CAP_TYP=1", "AMT=10",
                "TX_CD=TX02", "BUS_TYP=0201")));
        // Only the first deposit left a detail row, and the balance is still its 100.
        assertEquals("1", row("SELECT COUNT(*) N FROM ACMTCDDT").get("N"));
        assertEquals("100.00", bal().get("CUR_AC_BAL"));
    }

    @Test
    public void balanceTagRefusesChangedBalance() throws Exception {
        post("MainAccountDeposit", "100");
        // The stored balance is changed directly in SQL, so the host's own record no longer
        // matches, and both deposit and withdraw are refused with ACM20014.
        sql("UPDATE ACMTACBL SET CUR_AC_BAL = 1000 WHERE AC_NO = '" + AC + "'");
        assertEquals("ACM20014", code(post("MainAccountDeposit", "10")));
        assertEquals("ACM20014", code(post("MainAccountWithdraw", "10")));
    }

    @Test
    public void maximumBalanceFromRiskControlOrAccount() throws Exception {
        String ac2 = "1000000000000002"; // U0002, not real-named: 1000.00 at most
        // Exactly 1000.00 is accepted for the not-real-named account, and one cent more is refused
        // with ACM20096.
        assertEquals("ACM00000", code(run("MainAccountDeposit", "AC_NO=" + ac2, "CAP_TYP=1", "AMT=1000",
                "TX_CD=TX01", "TX_TYP=01", "BUS_TYP=0101", "ORD_TYP=01", "ORD_NO=O1")));
        assertEquals("ACM20096", code(run("MainAccountDeposit", "AC_NO=" + ac2, "CAP_TYP=1", "AMT=0.01",
                "TX_CD=TX01", "TX_TYP=01", "BUS_TYP=0101", "ORD_TYP=01", "ORD_NO=O2")));
        post("MainAccountDeposit", "100");
        // An account-row cap of 150 refuses 100+60=160 with ACM20095 but accepts 100+50=150, so
        // the cap is inclusive.
        sql("UPDATE ACMTACBL SET MAX_BAL_LMT = 150 WHERE AC_NO = '" + AC + "'");
        assertEquals("ACM20095", code(post("MainAccountDeposit", "60")));
        assertEquals("ACM00000", code(post("MainAccountDeposit", "50")));
    }

    @Test
    public void minimumBalanceFromRiskControlOrAccount() throws Exception {
        post("MainAccountDeposit", "100");
        // A risk-control minimum of 20 refuses 100-90=10 with ACM20100. The account-row minimum of
        // 50 then refuses 100-60=40 with ACM20099 and allows 100-50=50 exactly.
        sql("UPDATE RRCTBLMT SET MIN_BAL_LMT = 20 WHERE REAL_NM_FLG = '01'");
        assertEquals("ACM20100", code(post("MainAccountWithdraw", "90")));
        sql("UPDATE ACMTACBL SET MIN_BAL_LMT = 50 WHERE AC_NO = '" + AC + "'");
        assertEquals("ACM20099", code(post("MainAccountWithdraw", "60")));
        assertEquals("ACM00000", code(post("MainAccountWithdraw", "50")));
        assertEquals("50.00", bal().get("CUR_AC_BAL"));
    }

    @Test
    public void overdraftNeedsFlagAndStaysWithinLimit() throws Exception {
        post("MainAccountDeposit", "100");
        // Without OD_LMT, 150 exceeds the 100 balance. With OD_LMT but no BAL_OD_FLG it is still
        // refused.
        assertEquals("ACM20012", code(post("MainAccountWithdraw", "150")));
        sql("UPDATE ACMTACBL SET OD_LMT = 100 WHERE AC_NO = '" + AC + "'");
        assertEquals("ACM20012", code(post("MainAccountWithdraw", "150")));
        // With the flag, 100-150 leaves -50, recorded as 50 of overdraft on both the balance and
        // the detail row.
        HiETF wd = post("MainAccountWithdraw", "150", "BAL_OD_FLG=Y");
        assertEquals("ACM00000", code(wd));
        assertEquals("-50.00", bal().get("CUR_AC_BAL"));
        assertEquals("50.00", bal().get("TOT_OD_AMT"));
        assertEquals("50.00", detail(wd).get("OD_AMT"));
        // A further 60 would raise the overdraft to 110, over the limit of 100.
        assertEquals("ACM20012", code(post("MainAccountWithdraw", "60", "BAL_OD_FLG=Y")));
    }

    @Test
    public void cancelOnlyOnThePostingsDay() throws Exception {
        // Both postings are dated 20260101 and both cancels 20260102, so both are refused with
        // ACM20029. The balance stays 100-30=70.
        HiETF dep = post("MainAccountDeposit", "100", "GWA.AC_DT=20260101");
        HiETF wd = post("MainAccountWithdraw", "30", "GWA.AC_DT=20260101");
        assertEquals("ACM20029", code(cancel("MainAccountDepositCancel", dep, "100", "20260102")));
        assertEquals("ACM20029", code(cancel("MainAccountWithdrawCancel", wd, "30", "20260102")));
        assertEquals("70.00", bal().get("CUR_AC_BAL"));
    }

    /**
     * Builds a HoldAccount request the same way post does, with default hold code 01 and ORD_NO
     * "H" plus the amount.
     */
    HiETF hold(String amt, String... more) throws Exception {
        String[] fields = { "AC_NO=" + AC, "CAP_TYP=1", "HLD_AMT=" + amt, "HLD_CD=01", "TX_TYP=03",
                "BUS_TYP=0301", "ORD_TYP=03", "ORD_NO=H" + amt };
        String[] all = new String[fields.length + more.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return run("HoldAccount", all);
    }

    /**
     * Only the account and type codes are fixed here. The caller chooses CAP_TYP, HLD_NO, HLD_CD
     * or UN_HLD_AMT, and a TX_TYP in the fields follows the default one.
     */
    HiETF release(String... fields) throws Exception {
        String[] all = new String[fields.length + 3];
        all[0] = "AC_NO=" + AC;
        all[1] = "TX_TYP=03";
        all[2] = "BUS_TYP=0302";
        System.arraycopy(fields, 0, all, 3, fields.length);
        return run("UnHoldAccount", all);
    }

    /**
     * Hold rows are keyed by account and hold number.
     */
    Map<String, String> holdRow(String hldNo) throws Exception {
        return row("SELECT * FROM ACMTHOLD WHERE AC_NO = ? AND HLD_NO = ?", AC, hldNo);
    }

    @Test
    public void holdReducesAvailableAndReleaseRestoresIt() throws Exception {
        post("MainAccountDeposit", "100");
        // The first hold on the account gets hold number 1.
        HiETF msg = hold("40");
        assertEquals("ACM00000", code(msg));
        assertEquals("1", msg.getChildNode("OUT_DAT").getChildValue("HLD_NO"));
        assertEquals("40.00", bal().get("UAVA_BAL"));
        assertEquals("40.00", holdRow("1").get("HLD_BAL"));
        assertEquals("40.00", detail(msg).get("HOLD_AMT"));
        // 100 less the 40 held leaves 60 available, so withdrawing 70 is refused.
        assertEquals("ACM20012", code(post("MainAccountWithdraw", "70")));
        // Every hold row gets 30 not-yet-settled; the releases below return it to NOT_TX_AVA_BAL.
        sql("UPDATE ACMTHOLD SET NOT_TX_AMT = 30");

        // Releasing 15 of 40 leaves 25 held and moves 15 into NOT_TX_AVA_BAL.
        assertEquals("ACM00000", code(release("CAP_TYP=1", "HLD_NO=1", "UN_HLD_AMT=15")));
        assertEquals("25.00", bal().get("UAVA_BAL"));
        assertEquals("25.00", holdRow("1").get("HLD_BAL"));
        assertEquals("15.00", bal().get("NOT_TX_AVA_BAL"));
        // A release without UN_HLD_AMT frees the remaining 25, sets HLD_STS to 1, writes a detail
        // row of -25.00, and brings NOT_TX_AVA_BAL to 30.
        HiETF whole = release("CAP_TYP=1", "HLD_NO=1");
        assertEquals("ACM00000", code(whole));
        assertEquals("0.00", bal().get("UAVA_BAL"));
        assertEquals("30.00", bal().get("NOT_TX_AVA_BAL"));
        assertEquals("0.00", holdRow("1").get("HLD_BAL"));
        assertEquals("1", holdRow("1").get("HLD_STS"));
        assertEquals("-25.00", detail(whole).get("HOLD_AMT"));
        // Releasing the closed hold again leaves the available figures unchanged; its reply code
        // is not checked.
        release("CAP_TYP=1", "HLD_NO=1");
        assertEquals("0.00", bal().get("UAVA_BAL"));
        assertEquals("ACM00000", code(post("MainAccountWithdraw", "70")));
    }

    @Test
    public void wholeReleaseWithoutCapTypUsesTheBalanceRow() throws Exception {
        post("MainAccountDeposit", "100");
        // A second fund type is posted so the release below must pick fund type 1 from the hold
        // itself.
        post("MainAccountDeposit", "50", "CAP_TYP=2");
        hold("20");
        // An unknown hold number is answered with ACM20043.
        assertEquals("ACM20043", code(release("HLD_NO=9")));
        HiETF msg = release("HLD_NO=1");
        assertEquals("ACM00000", code(msg));
        // Without CAP_TYP the reply's slot is OUT_DAT_1, matching the hold's fund type.
        assertEquals("1", get(msg, "OUT_DAT_1", "CAP_TYP"));
        assertEquals("0.00", bal().get("UAVA_BAL"));
        assertEquals("1", holdRow("1").get("HLD_STS"));
        assertEquals("1", detail(msg).get("CAP_TYP"));
        assertEquals("-20.00", detail(msg).get("HOLD_AMT"));
    }

    @Test
    public void secondFpHoldAddsToTheFpHold() throws Exception {
        post("MainAccountDeposit", "100");
        hold("10");
        // Hold 10 took number 1, so the first FP hold gets 2. The second FP hold adds to it: still
        // two rows, hold 2 at 30+20=50, unavailable 10+50=60.
        assertEquals("2", get(hold("30", "HLD_CD=FP"), "OUT_DAT", "HLD_NO"));
        HiETF more = hold("20", "HLD_CD=FP");
        assertEquals("2", get(more, "OUT_DAT", "HLD_NO"));
        assertEquals("2", detail(more).get("HLD_NO"));
        assertEquals("2", row("SELECT COUNT(*) N FROM ACMTHOLD").get("N"));
        assertEquals("50.00", holdRow("2").get("HLD_BAL"));
        assertEquals("60.00", bal().get("UAVA_BAL"));
        // Releasing 30 by hold code, then the rest by number, leaves only the 10 of hold 1.
        assertEquals("ACM00000", code(release("CAP_TYP=1", "HLD_CD=FP", "UN_HLD_AMT=30")));
        assertEquals("ACM00000", code(release("CAP_TYP=1", "HLD_NO=2")));
        assertEquals("10.00", bal().get("UAVA_BAL"));
    }

    @Test
    public void holdsRefusedAndHarmlessMistakesAnswered() throws Exception {
        post("MainAccountDeposit", "100");
        // 101 is over the 100 balance, giving ACM20023. After the risk minimum is set to 20,
        // holding 90 would leave 10, giving ACM20100.
        assertEquals("ACM20023", code(hold("101")));
        sql("UPDATE RRCTBLMT SET MIN_BAL_LMT = 20 WHERE REAL_NM_FLG = '01'");
        assertEquals("ACM20100", code(hold("90")));
        assertEquals("ACM20097", code(hold("0")));
        hold("40");
        // Releasing 41 from a 40 hold gives ACM20091. A blank TX_TYP overriding the default gives
        // ACM20075. Neither changes the hold.
        assertEquals("ACM20091", code(release("CAP_TYP=1", "HLD_NO=1", "UN_HLD_AMT=41")));
        assertEquals("ACM20075", code(release("CAP_TYP=1", "HLD_NO=1", "TX_TYP=")));
        assertEquals("40.00", bal().get("UAVA_BAL"));
        assertEquals("40.00", holdRow("1").get("HLD_BAL"));
    }
}
