/*
 * Drives the inner-account components through HostTestBase, each test on a fresh copy of the
 * example database. Each test checks answer codes and the ACMTINBL balance, ACMTINDT detail and
 * ACMTINCN register rows the components leave behind. post and cancel build the argument lists,
 * adding either fixed transaction fields or the old posting's AC_DT and JRN_NO. Extra FIELD=VALUE
 * strings are appended so a test can add register fields or set GWA values. Within a test the
 * calls run in order on the same accounts, so each assertion depends on every posting before it.
 */
package com.brinofen.acm.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinofen.message.HiETF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Inner-account postings and cancels on the example accounts: 9001 credit, 9002 debit, 9003 register on. */
public class InnerAccountTest extends HostTestBase {
    /**
     * The tests update ACMTINIF rows by these numbers, so each must exist in the example data.
     */
    static final String CR = "9001000000000001";
    static final String DR = "9002000000000001";
    static final String REG = "9003000000000001";

    /**
     * Every posting carries ORD_NO=ORD1 and the same codes. depositMakesTheBalanceRowThenAddsToIt
     * shows that leaving the order fields out gives ACM20075.
     */
    HiETF post(String job, String acNo, String amt, String... more) throws Exception {
        List<String> f = new ArrayList<String>(Arrays.asList("AC_NO=" + acNo, "AMT=" + amt,
                "TX_CD=IN01", "TX_TYP=01", "BUS_TYP=0101", "ORD_TYP=01", "ORD_NO=ORD1"));
        f.addAll(Arrays.asList(more));
        return run(job, f.toArray(new String[0]));
    }

    /**
     * OLD_AMT must equal the original amount; a cancel of 41 against a 40 deposit gets ACM20102.
     * The old message supplies the AC_DT and JRN_NO that name the posting.
     */
    HiETF cancel(String job, String acNo, String amt, HiETF old, String... more) throws Exception {
        List<String> f = new ArrayList<String>(Arrays.asList("AC_NO=" + acNo, "OLD_AMT=" + amt,
                "OLD_AC_DT=" + get(old, "GWA", "AC_DT"), "OLD_JRN_NO=" + get(old, "GWA", "JRN_NO")));
        f.addAll(Arrays.asList(more));
        return run(job, f.toArray(new String[0]));
    }

    static void ok(HiETF msg) {
        assertEquals("ACM00000", code(msg));
    }

    /**
     * row() takes the first match and throws IndexOutOfBoundsException when there is none, as
     * before an account's first successful posting.
     */
    Map<String, String> bal(String acNo) throws Exception {
        return row("SELECT * FROM ACMTINBL WHERE AC_NO = ? AND CAP_TYP = '1'", acNo);
    }

    Map<String, String> reg(String rvsNo) throws Exception {
        return row("SELECT * FROM ACMTINCN WHERE RVS_NO_TYP = '01' AND RVS_NO = ?", rvsNo);
    }

    /**
     * Finds the detail by JRN_NO alone, which suits messages that wrote one detail row.
     * cancelBySequenceMarksThatPosting queries JRN_SEQ itself because two rows share a journal
     * number there.
     */
    Map<String, String> dtl(HiETF msg) throws Exception {
        return row("SELECT * FROM ACMTINDT WHERE JRN_NO = ?", get(msg, "GWA", "JRN_NO"));
    }

    @Test
    public void depositMakesTheBalanceRowThenAddsToIt() throws Exception {
        // No balance row exists before the first deposit; the deposit creates it. Then 100 + 50
        // gives 150.00, and ORD_SEQ reaches 2, one per posting.
        assertTrue(rows("SELECT * FROM ACMTINBL WHERE AC_NO = ?", CR).isEmpty());
        ok(post("InnerAccountDeposit", CR, "100"));
        HiETF msg = post("InnerAccountDeposit", CR, "50");
        ok(msg);
        assertEquals("150.00", msg.getChildNode("OUT_DAT").getChildValue("CUR_AC_BAL"));
        assertEquals("150.00", bal(CR).get("CR_BAL"));
        assertEquals("2", bal(CR).get("ORD_SEQ"));
        assertEquals("50.00", dtl(msg).get("CR_AMT"));
        assertEquals("150.00", dtl(msg).get("BAL"));
        // The same deposit with ORD_NO left out is refused with ACM20075.
        assertEquals("ACM20075", code(run("InnerAccountDeposit", "AC_NO=" + CR, "AMT=1", "TX_CD=IN01",
                "TX_TYP=01", "BUS_TYP=0101", "ORD_TYP=01")));
    }

    @Test
    public void withdrawRaisesADebitAccountAndDepositLowersIt() throws Exception {
        // On the debit account, 300 out raises the balance and 30 in lowers it to 270.00. DR_BAL
        // and CR_BAL keep the gross 300.00 and 30.00.
        ok(post("InnerAccountWithdraw", DR, "300"));
        HiETF msg = post("InnerAccountDeposit", DR, "30");
        ok(msg);
        assertEquals("270.00", bal(DR).get("CUR_AC_BAL"));
        assertEquals("300.00", bal(DR).get("DR_BAL"));
        assertEquals("30.00", bal(DR).get("CR_BAL"));
        // A zero amount is refused with ACM20097.
        assertEquals("ACM20097", code(post("InnerAccountWithdraw", DR, "0")));
    }

    @Test
    public void depositCancelTakesTheCreditBack() throws Exception {
        // The 300 comes first because a deposit on the empty debit account would go red and get
        // ACM20012. Cancelling the 40 deposit restores 300.00, writes CR_AMT -40.00 and marks the
        // old detail C. A second cancel gets ACM20102, the same code as a wrong amount.
        ok(post("InnerAccountWithdraw", DR, "300"));
        HiETF old = post("InnerAccountDeposit", DR, "40");
        assertEquals("ACM20102", code(cancel("InnerAccountDepositCancel", DR, "41", old)));
        HiETF msg = cancel("InnerAccountDepositCancel", DR, "40", old);
        ok(msg);
        assertEquals("300.00", bal(DR).get("CUR_AC_BAL"));
        assertEquals("-40.00", dtl(msg).get("CR_AMT"));
        assertEquals("C", dtl(old).get("RVS_TX_TYP"));
        assertEquals("ACM20102", code(cancel("InnerAccountDepositCancel", DR, "40", old)));
        ok(post("InnerAccountWithdraw", DR, "1"));
    }

    @Test
    public void withdrawCancelTakesTheDebitBack() throws Exception {
        // Credit account: 100 in, 40 out, then the cancel. The balance returns to 100.00, DR_BAL
        // to 0.00, and UPD_JRN takes the cancel's journal number.
        ok(post("InnerAccountDeposit", CR, "100"));
        HiETF old = post("InnerAccountWithdraw", CR, "40");
        HiETF msg = cancel("InnerAccountWithdrawCancel", CR, "40", old);
        ok(msg);
        assertEquals("100.00", bal(CR).get("CUR_AC_BAL"));
        assertEquals("0.00", bal(CR).get("DR_BAL"));
        assertEquals(get(msg, "GWA", "JRN_NO"), bal(CR).get("UPD_JRN"));
        assertEquals("-40.00", dtl(msg).get("DR_AMT"));
        assertEquals("C", dtl(old).get("RVS_TX_TYP"));
        assertEquals("ACM20102", code(cancel("InnerAccountWithdrawCancel", CR, "40", old)));
    }

    @Test
    public void bspDepositWithoutCapTypeLeavesAValidBalanceTag() throws Exception {
        // Neither helper passes CAP_TYP. On the debit account, 100 out, 40 in and 10 out leave 100
        // − 40 + 10 = 70.00, the ordinary withdraw running after the BSP postings.
        ok(post("BSPInnerAccountWithdraw", DR, "100"));
        ok(post("BSPInnerAccountDeposit", DR, "40"));
        ok(post("InnerAccountWithdraw", DR, "10"));
        assertEquals("70.00", bal(DR).get("CUR_AC_BAL"));
        // On the register account, a BSP deposit without RVS_NO_TYP and RVS_NO gets ACM20054,
        // while an ordinary deposit there without them succeeds in
        // registerIsEnteredByDepositAndDrawnByWithdraw.
        assertEquals("ACM20054", code(post("BSPInnerAccountDeposit", REG, "40")));
    }

    @Test
    public void bspWithdrawStartsANewDayOnTheDebitTotal() throws Exception {
        // Day two's first posting starts new day totals. LAST_DR_BAL and LAST_AC_BAL take 100.00,
        // DR_BAL restarts at 25.00 and CR_BAL at 0.00, and CUR_AC_BAL keeps running to 125.00.
        ok(post("BSPInnerAccountWithdraw", DR, "100", "GWA.AC_DT=20300101"));
        HiETF msg = post("BSPInnerAccountWithdraw", DR, "25", "GWA.AC_DT=20300102");
        ok(msg);
        Map<String, String> b = bal(DR);
        assertEquals("125.00", b.get("CUR_AC_BAL"));
        assertEquals("25.00", b.get("DR_BAL"));
        assertEquals("0.00", b.get("CR_BAL"));
        assertEquals("100.00", b.get("LAST_DR_BAL"));
        assertEquals("100.00", b.get("LAST_AC_BAL"));
        assertEquals("20300102", b.get("UPD_DT"));
        assertEquals("25.00", dtl(msg).get("DR_AMT"));
        // With TX_CD, ORD_TYP and ORD_NO all left out, the BSP withdraw gets ACM20075.
        assertEquals("ACM20075", code(run("BSPInnerAccountWithdraw", "AC_NO=" + DR, "AMT=1", "TX_TYP=01",
                "BUS_TYP=0101")));
    }

    @Test
    public void redBalanceIsRefusedUnlessTheAccountAllowsIt() throws Exception {
        // The refused first deposit on the debit account leaves no balance row behind.
        assertEquals("ACM20012", code(post("InnerAccountDeposit", DR, "30")));
        assertTrue(rows("SELECT * FROM ACMTINBL WHERE AC_NO = ?", DR).isEmpty());
        ok(post("InnerAccountDeposit", CR, "10"));
        // With 10 on the credit account, both withdraw jobs refuse 11. After BAL_RED_DRT becomes
        // 'Y', the same withdraw passes and leaves 10 − 11 = -1.00.
        assertEquals("ACM20012", code(post("InnerAccountWithdraw", CR, "11")));
        assertEquals("ACM20012", code(post("BSPInnerAccountWithdraw", CR, "11")));
        sql("UPDATE ACMTINIF SET BAL_RED_DRT = 'Y' WHERE AC_NO = '" + CR + "'");
        ok(post("InnerAccountWithdraw", CR, "11"));
        assertEquals("-1.00", bal(CR).get("CUR_AC_BAL"));
    }

    @Test
    public void registerIsEnteredByDepositAndDrawnByWithdraw() throws Exception {
        // A deposit without register fields writes no ACMTINCN row, even on the register account.
        ok(post("InnerAccountDeposit", REG, "30"));
        assertTrue(rows("SELECT * FROM ACMTINCN").isEmpty());
        // R1 opens at 200 with status 0. Then 80 goes out through the ordinary withdraw with
        // RVS_CLS=Y, and 20 through the BSP withdraw with no RVS_CLS. That leaves 100.00 on R1 and
        // 30 + 200 − 80 − 20 = 130.00 on the account.
        ok(post("InnerAccountDeposit", REG, "200", "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R1"));
        assertEquals("200.00", reg("R1").get("RVS_BAL"));
        assertEquals("0", reg("R1").get("RVS_STS"));
        ok(post("InnerAccountWithdraw", REG, "80", "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R1"));
        ok(post("BSPInnerAccountWithdraw", REG, "20", "RVS_NO_TYP=01", "RVS_NO=R1"));
        assertEquals("100.00", reg("R1").get("RVS_BAL"));
        assertEquals("130.00", bal(REG).get("CUR_AC_BAL"));
        // Drawing 101 from R1's 100 is refused with ACM20027; drawing exactly 100 sets RVS_STS to
        // 1.
        assertEquals("ACM20027", code(post("InnerAccountWithdraw", REG, "101", "RVS_CLS=Y", "RVS_NO_TYP=01",
                "RVS_NO=R1")));
        ok(post("InnerAccountWithdraw", REG, "100", "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R1"));
        assertEquals("1", reg("R1").get("RVS_STS"));
        // A register deposit without RVS_NO gets ACM20055.
        assertEquals("ACM20055", code(post("InnerAccountDeposit", REG, "5", "RVS_CLS=Y", "RVS_NO_TYP=01")));
    }

    @Test
    public void cancelsReverseWhatThePostingDidToTheRegister() throws Exception {
        // Cancelling the 80 withdraw restores R1 to 200.00. R2 is entered by a BSP deposit and R3
        // by an ordinary one, and cancelling R3's deposit sets its status to 2. Balance trace: 200
        // − 80 + 80 − 200 + 60 + 60 − 60 = 60.00.
        ok(post("InnerAccountDeposit", REG, "200", "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R1"));
        HiETF out = post("InnerAccountWithdraw", REG, "80", "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R1");
        ok(cancel("InnerAccountWithdrawCancel", REG, "80", out, "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R1"));
        assertEquals("200.00", reg("R1").get("RVS_BAL"));
        ok(post("InnerAccountWithdraw", REG, "200", "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R1"));
        ok(post("BSPInnerAccountDeposit", REG, "60", "RVS_NO_TYP=01", "RVS_NO=R2"));
        HiETF in2 = post("InnerAccountDeposit", REG, "60", "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R3");
        ok(cancel("InnerAccountDepositCancel", REG, "60", in2, "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R3"));
        assertEquals("2", reg("R3").get("RVS_STS"));
        assertEquals("60.00", bal(REG).get("CUR_AC_BAL"));
    }

    @Test
    public void cancelsReverseARegisterOfTheOtherLetter() throws Exception {
        // With RVS_CLS 'C', withdraws open registers and deposits draw them. R2 opens with 60 out;
        // 5 and 20 in leave 35.00 with RVS_MAX_SEQ 2.00. Cancelling the 20 restores 55.00 with
        // status 0, and cancelling R1's opening withdraw gives status 2. Balance: 100 − 10 − 60 +
        // 5 + 20 − 20 + 10 = 45.00.
        sql("UPDATE ACMTINIF SET RVS_CLS = 'C' WHERE AC_NO = '" + REG + "'");
        ok(post("InnerAccountDeposit", REG, "100"));
        HiETF out = post("InnerAccountWithdraw", REG, "10", "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R1");
        ok(post("InnerAccountWithdraw", REG, "60", "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R2"));
        ok(post("InnerAccountDeposit", REG, "5", "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R2"));
        HiETF in = post("InnerAccountDeposit", REG, "20", "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R2");
        assertEquals("35.00", reg("R2").get("RVS_BAL"));
        assertEquals("2.00", reg("R2").get("RVS_MAX_SEQ"));
        ok(cancel("InnerAccountDepositCancel", REG, "20", in, "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R2"));
        assertEquals("55.00", reg("R2").get("RVS_BAL"));
        assertEquals("0", reg("R2").get("RVS_STS"));
        ok(cancel("InnerAccountWithdrawCancel", REG, "10", out, "RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=R1"));
        assertEquals("2", reg("R1").get("RVS_STS"));
        assertEquals("45.00", bal(REG).get("CUR_AC_BAL"));
    }

    @Test
    public void aCancelMustBeOnTheSameDay() throws Exception {
        // Postings on 20300101 with cancels dated 20300102 are refused, ACM20104 for the deposit
        // and ACM20029 for the withdraw. The balance stays 100 − 30 = 70.00 until the withdraw
        // cancel is sent on the posting's own day.
        HiETF in = post("InnerAccountDeposit", CR, "100", "GWA.AC_DT=20300101");
        HiETF out = post("InnerAccountWithdraw", CR, "30", "GWA.AC_DT=20300101");
        assertEquals("ACM20104", code(cancel("InnerAccountDepositCancel", CR, "100", in, "GWA.AC_DT=20300102")));
        assertEquals("ACM20029", code(cancel("InnerAccountWithdrawCancel", CR, "30", out, "GWA.AC_DT=20300102")));
        assertEquals("70.00", bal(CR).get("CUR_AC_BAL"));
        ok(cancel("InnerAccountWithdrawCancel", CR, "30", out, "GWA.AC_DT=20300101"));
    }

    @Test
    public void backDatedPostingsCountOnTheirOwnSide() throws Exception {
        // The later-dated deposit comes first, so the 20300101 postings are back-dated. On the
        // credit account the 30 withdraw and its cancel net out and the BSP 20 remains, giving
        // LAST_DR_BAL 20.00, while the later deposit leaves LAST_CR_BAL 0.00. The debit account
        // mirrors this: 40 in is cancelled and 10 kept.
        ok(post("InnerAccountDeposit", CR, "100", "GWA.AC_DT=20300102"));
        HiETF out = post("InnerAccountWithdraw", CR, "30", "GWA.AC_DT=20300101");
        ok(post("BSPInnerAccountWithdraw", CR, "20", "GWA.AC_DT=20300101"));
        ok(cancel("InnerAccountWithdrawCancel", CR, "30", out, "GWA.AC_DT=20300101"));
        assertEquals("0.00", bal(CR).get("LAST_CR_BAL"));
        assertEquals("20.00", bal(CR).get("LAST_DR_BAL"));

        ok(post("InnerAccountWithdraw", DR, "300", "GWA.AC_DT=20300102"));
        HiETF in = post("InnerAccountDeposit", DR, "40", "GWA.AC_DT=20300101");
        ok(post("BSPInnerAccountDeposit", DR, "10", "GWA.AC_DT=20300101"));
        ok(cancel("InnerAccountDepositCancel", DR, "40", in, "GWA.AC_DT=20300101"));
        assertEquals("10.00", bal(DR).get("LAST_CR_BAL"));
        assertEquals("0.00", bal(DR).get("LAST_DR_BAL"));
    }

    @Test
    public void cancelOnANewDayRollsTheBalanceOver() throws Exception {
        ok(post("InnerAccountDeposit", CR, "100", "GWA.AC_DT=20300101"));
        ok(post("InnerAccountWithdraw", DR, "300", "GWA.AC_DT=20300101"));
        // With UPD_BAL_FLG '1' and UPD_FLG=Y on each cancel, each post-then-cancel on a new day
        // must stamp that day and move the balance from before the posting into LAST_AC_BAL. The
        // job and account name the failing pair.
        sql("UPDATE ACMTINIF SET UPD_BAL_FLG = '1'");
        String[][] days = { { "InnerAccountDeposit", CR, "20300102" }, { "InnerAccountWithdraw", CR, "20300103" },
                { "InnerAccountDeposit", DR, "20300102" }, { "InnerAccountWithdraw", DR, "20300103" } };
        for (String[] day : days) {
            String before = bal(day[1]).get("CUR_AC_BAL");
            HiETF old = post(day[0], day[1], "10", "GWA.AC_DT=" + day[2]);
            ok(cancel(day[0] + "Cancel", day[1], "10", old, "GWA.AC_DT=" + day[2], "UPD_FLG=Y"));
            assertEquals(day[0] + day[1], day[2], bal(day[1]).get("UPD_DT"));
            assertEquals(before, bal(day[1]).get("LAST_AC_BAL"));
        }
        // After the loop the tests expect the credit account's DR_BAL to be -10.00. A same-day
        // deposit of 5 with UPD_FLG=Y then gives CR_BAL 5.00.
        ok(post("InnerAccountDeposit", CR, "5", "GWA.AC_DT=20300103", "UPD_FLG=Y"));
        assertEquals("-10.00", bal(CR).get("DR_BAL"));
        assertEquals("5.00", bal(CR).get("CR_BAL"));
    }

    @Test
    public void cancelBySequenceMarksThatPosting() throws Exception {
        // The opening 100 lets the withdraw pass. For each job, two postings share journal number
        // J<job>: one at the default sequence and one at GWA.JRN_SEQ=5. Cancelling with
        // OLD_JRN_NO_SEQ=1 must mark only the sequence-1 detail C and leave sequence 5 at N.
        ok(post("InnerAccountDeposit", CR, "100"));
        for (String job : new String[] { "InnerAccountDeposit", "InnerAccountWithdraw" }) {
            HiETF first = post(job, CR, "10", "GWA.JRN_NO=J" + job);
            ok(post(job, CR, "10", "GWA.JRN_NO=J" + job, "GWA.JRN_SEQ=5"));
            ok(cancel(job + "Cancel", CR, "10", first, "OLD_JRN_NO_SEQ=1"));
            assertEquals("C", row("SELECT * FROM ACMTINDT WHERE JRN_NO = ? AND JRN_SEQ = 1", "J" + job)
                    .get("RVS_TX_TYP"));
            assertEquals("N", row("SELECT * FROM ACMTINDT WHERE JRN_NO = ? AND JRN_SEQ = 5", "J" + job)
                    .get("RVS_TX_TYP"));
        }
    }

    @Test
    public void holdIsDrawnWhole() throws Exception {
        // Holding 50 as H1 gives status 3 and RVS_BAL 50.00 but leaves the balance at 100.00. With
        // B2C_FLG=Y a hold must be drawn whole: 40 gets ACM20108, 50 passes (100 − 50 = 50.00),
        // and drawing again gets ACM20109. The BSP withdraw draws H2's 20 whole, leaving 30.00. A
        // hold without CAP_TYP gets ACM20075.
        ok(post("InnerAccountDeposit", REG, "100"));
        ok(run("HoldInnerAccount", "AC_NO=" + REG, "CAP_TYP=1", "RVS_NO_TYP=01", "RVS_NO=H1", "TX_CD=HD01", "AMT=50"));
        assertEquals("3", reg("H1").get("RVS_STS"));
        assertEquals("50.00", reg("H1").get("RVS_BAL"));
        assertEquals("100.00", bal(REG).get("CUR_AC_BAL"));
        String[] b2c = {"RVS_CLS=Y", "RVS_NO_TYP=01", "RVS_NO=H1", "B2C_FLG=Y"};
        assertEquals("ACM20108", code(post("InnerAccountWithdraw", REG, "40", b2c)));
        ok(post("InnerAccountWithdraw", REG, "50", b2c));
        assertEquals("0.00", reg("H1").get("RVS_BAL"));
        assertEquals("50.00", bal(REG).get("CUR_AC_BAL"));
        assertEquals("ACM20109", code(post("InnerAccountWithdraw", REG, "50", b2c)));
        ok(run("HoldInnerAccount", "AC_NO=" + REG, "CAP_TYP=1", "RVS_NO_TYP=01", "RVS_NO=H2", "TX_CD=HD01", "AMT=20"));
        ok(post("BSPInnerAccountWithdraw", REG, "20", "RVS_NO_TYP=01", "RVS_NO=H2", "B2C_FLG=Y"));
        assertEquals("30.00", bal(REG).get("CUR_AC_BAL"));
        assertEquals("ACM20075", code(run("HoldInnerAccount", "AC_NO=" + REG, "RVS_NO_TYP=01", "RVS_NO=H3",
                "TX_CD=HD01", "AMT=20")));
    }
}
