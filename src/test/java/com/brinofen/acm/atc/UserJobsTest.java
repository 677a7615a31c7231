/*
 * Runs each user-level job (deposit, withdraw, their cancels, hold deposit, hold withdraw, hold
 * and unhold) through job and checks two things: the answer message, and the rows left in
 * ACMTACBL, ACMTCDDT and ACMTHOLD. Each call carries numbered slot pairs CAP_TYP<n>/AMT<n>, and
 * the answer for slot n is read from OUT_DAT_<n>, so the tests cover full, blank, zero and
 * mismatched slots. An owner may be named by USR_NO, MBL_NO or their OLD_ forms, and the tests
 * expect these to reach the same account. Each cancel gets the fields of the job it reverses
 * through old, so that job is run first. The tests assert absolute figures, so they expect each
 * one to start with no balance rows.
 */
package com.brinofen.acm.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinofen.message.HiETF;

import org.junit.Test;

/** The user jobs on the main account (AC_TYP 100) of U0001 / U0002 from the example data. */
public class UserJobsTest extends HostTestBase {
    /**
     * AC1 is where the tests expect U0001's balances and those of the first mobile number; AC2 is
     * for the second mobile number.
     */
    private static final String AC1 = "1000000000000001";
    private static final String AC2 = "1000000000000002";
    /**
     * The leading space lets these trailing fields be concatenated straight onto the slot fields
     * of a call.
     */
    private static final String DP = " TX_CD=DP01 TX_TYP=01 BUS_TYP=0101 ORD_TYP=01 ORD_NO=O1";
    private static final String WD = " TX_CD=WD01 TX_TYP=02 BUS_TYP=0201 ORD_TYP=01 ORD_NO=O2";
    private static final String HD = " HLD_CD=01 TX_TYP=03 BUS_TYP=0301 ORD_TYP=01 ORD_NO=O3";

    /**
     * Reads one column of the balance row kept for an account and fund type; values are compared
     * as text, so expected figures carry two decimals, e.g. 500.00.
     */
    private String bal(String acNo, String capTyp, String column) throws Exception {
        return row("SELECT * FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP = ?", acNo, capTyp).get(column);
    }

    /**
     * The shared setup deposit leaves AC1 at 500.00 for fund type 1 and 200.00 for type 2; later
     * tests work from these figures.
     */
    private HiETF deposit() throws Exception {
        return job("UserDeposit", "USR_NO=U0001 CAP_TYP1=1 AMT1=500 CAP_TYP2=2 AMT2=200" + DP);
    }

    @Test
    public void userDepositCreditsEachFundType() throws Exception {
        HiETF msg = deposit();
        assertEquals("ACM00000", code(msg));
        // Slot 1 answers CUR_AC_BAL while slot 2 is read through BAL and CAP_TYP; both equal the
        // deposit because AC1 starts empty.
        assertEquals("500.00", get(msg, "OUT_DAT_1", "CUR_AC_BAL"));
        assertEquals("2", get(msg, "OUT_DAT_2", "CAP_TYP"));
        assertEquals("200.00", get(msg, "OUT_DAT_2", "BAL"));
        assertEquals("500.00", bal(AC1, "1", "CUR_AC_BAL"));
        assertEquals("200.00", bal(AC1, "2", "CUR_AC_BAL"));
    }

    @Test
    public void userDepositCancelByMobileReversesEachFundType() throws Exception {
        // The owner is named by mobile number, and the slot amounts repeat the original deposit,
        // so 500 and 200 both go back to 0.00.
        HiETF msg = job("UserDepositCancel", "OLD_MBL_NO=13800000001 OLD_CAP_TYP1=1 OLD_AMT1=500"
                + " OLD_CAP_TYP2=2 OLD_AMT2=200" + old(deposit()));
        assertEquals("ACM00000", code(msg));
        assertEquals("0.00", get(msg, "OUT_DAT_1", "CUR_AC_BAL"));
        assertEquals("0.00", get(msg, "OUT_DAT_2", "CUR_AC_BAL"));
        assertEquals("0.00", bal(AC1, "1", "CUR_AC_BAL"));
        assertEquals("0.00", bal(AC1, "2", "CUR_AC_BAL"));
    }

    @Test
    public void userWithdrawByMobileDebitsEachFundType() throws Exception {
        deposit();
        HiETF msg = job("UserWithdraw", "MBL_NO=13800000001 CAP_TYP1=1 AMT1=100 CAP_TYP2=2 AMT2=50" + WD);
        assertEquals("ACM00000", code(msg));
        // 500 - 100 = 400.00 and 200 - 50 = 150.00.
        assertEquals("400.00", get(msg, "OUT_DAT_1", "CUR_AC_BAL"));
        assertEquals("150.00", get(msg, "OUT_DAT_2", "BAL"));
        assertEquals("150.00", bal(AC1, "2", "CUR_AC_BAL"));
        // The debit line is found by the journal number taken from the answer's GWA, with DR_AMT
        // 100.00 for fund type 1.
        assertEquals("100.00", row("SELECT DR_AMT FROM ACMTCDDT WHERE JRN_NO = ? AND CAP_TYP = '1'",
                get(msg, "GWA", "JRN_NO")).get("DR_AMT"));
    }

    @Test
    public void userWithdrawCancelCreditsBack() throws Exception {
        deposit();
        HiETF wd = job("UserWithdraw", "USR_NO=U0001 CAP_TYP1=1 AMT1=100 CAP_TYP2=2 AMT2=50" + WD);
        // Cancelling the 100/50 withdrawal restores 500.00 and 200.00, and slot 2's OD_AMT is
        // expected at 0.00.
        HiETF msg = job("UserWithdrawCancel", "OLD_USR_NO=U0001 OLD_CAP_TYP1=1 OLD_AMT1=100"
                + " OLD_CAP_TYP2=2 OLD_AMT2=50" + old(wd));
        assertEquals("ACM00000", code(msg));
        assertEquals("500.00", get(msg, "OUT_DAT_1", "CUR_AC_BAL"));
        assertEquals("200.00", get(msg, "OUT_DAT_2", "CUR_AC_BAL"));
        assertEquals("0.00", get(msg, "OUT_DAT_2", "OD_AMT"));
        assertEquals("200.00", bal(AC1, "2", "CUR_AC_BAL"));
    }

    @Test
    public void cancelsOfEqualAmountsOnTwoFundTypesReverseBoth() throws Exception {
        // Both slots carry equal amounts (25, then 10), yet each fund type's entry is expected to
        // be reversed: 25 - 10 + 10 - 25 = 0.
        HiETF dp = job("UserDeposit", "USR_NO=U0001 CAP_TYP1=1 AMT1=25 CAP_TYP2=2 AMT2=25" + DP);
        HiETF wd = job("UserWithdraw", "USR_NO=U0001 CAP_TYP1=1 AMT1=10 CAP_TYP2=2 AMT2=10" + WD);
        assertEquals("ACM00000", code(job("UserWithdrawCancel", "OLD_USR_NO=U0001 OLD_CAP_TYP1=1 OLD_AMT1=10"
                + " OLD_CAP_TYP2=2 OLD_AMT2=10" + old(wd))));
        assertEquals("ACM00000", code(job("UserDepositCancel", "OLD_USR_NO=U0001 OLD_CAP_TYP1=1 OLD_AMT1=25"
                + " OLD_CAP_TYP2=2 OLD_AMT2=25" + old(dp))));
        assertEquals("0.00", bal(AC1, "2", "CUR_AC_BAL"));
        // Two cancels of two slots each give four reversed ACMTCDDT rows; the count covers the
        // whole table.
        assertEquals("4", row("SELECT COUNT(*) N FROM ACMTCDDT WHERE RVS_TX_TYP = 'C'").get("N"));
    }

    @Test
    public void userHoldDepositCreditsAndHolds() throws Exception {
        // HLD_AMT2=25 holds 25 of slot 2's 40, leaving BAL 15.00, while slot 1 has no HLD_AMT1 and
        // its whole 100 is reported unavailable.
        HiETF msg = job("UserHoldDeposit", "MBL_NO=13800000002 CAP_TYP1=1 AMT1=100 CAP_TYP2=2 AMT2=40"
                + " HLD_AMT2=25 HLD_CD=01" + DP);
        assertEquals("ACM00000", code(msg));
        assertEquals("1", get(msg, "OUT_DAT_1", "HLD_NO"));
        assertEquals("100.00", get(msg, "OUT_DAT_1", "UAVA_BAL"));
        assertEquals("25.00", get(msg, "OUT_DAT_2", "UAVA_BAL"));
        assertEquals("15.00", get(msg, "OUT_DAT_2", "BAL"));
        assertEquals("40.00", bal(AC2, "2", "CUR_AC_BAL"));
        assertEquals("25.00", row("SELECT HLD_BAL FROM ACMTHOLD WHERE AC_NO = ? AND CAP_TYP = '2' AND HLD_NO = '1'",
                AC2).get("HLD_BAL"));
    }

    @Test
    public void userHoldWithdrawReleasesAndDebits() throws Exception {
        // Holds the full 100 and 40, then releases and withdraws 60 and 30 under hold 1: 100 - 60
        // leaves 40.00 held and 40 - 30 leaves 10.00.
        job("UserHoldDeposit", "USR_NO=U0001 CAP_TYP1=1 AMT1=100 CAP_TYP2=2 AMT2=40 HLD_CD=01" + DP);
        HiETF msg = job("UserHoldWithdraw", "USR_NO=U0001 CAP_TYP1=1 AMT1=60 UN_HLD_AMT1=60"
                + " CAP_TYP2=2 AMT2=30 UN_HLD_AMT2=30 HLD_NO=1" + WD);
        assertEquals("ACM00000", code(msg));
        // Here the answer echoes the input amounts without formatting (60, 30), and its field
        // names end in the slot number.
        assertEquals("60", get(msg, "OUT_DAT_1", "AMT1"));
        assertEquals("40.00", get(msg, "OUT_DAT_1", "CUR_AC_BAL1"));
        assertEquals("30", get(msg, "OUT_DAT_2", "AMT2"));
        assertEquals("30", get(msg, "OUT_DAT_2", "UN_HLD_AMT2"));
        assertEquals("10.00", get(msg, "OUT_DAT_2", "UAVA_BAL2"));
        assertEquals("40.00", bal(AC1, "1", "UAVA_BAL"));
        assertEquals("10.00", bal(AC1, "2", "CUR_AC_BAL"));
    }

    @Test
    public void holdUserHoldsEachFundType() throws Exception {
        deposit();
        // A hold moves no money: CUR_AC_BAL stays 500.00 and 200.00, and UAVA_BAL becomes 120.00
        // and 45.00.
        HiETF msg = job("HoldUser", "USR_NO=U0001 CAP_TYP1=1 AMT1=120 CAP_TYP2=2 AMT2=45" + HD);
        assertEquals("ACM00000", code(msg));
        assertEquals("500.00", get(msg, "OUT_DAT_1", "CUR_AC_BAL"));
        assertEquals("120.00", get(msg, "OUT_DAT_1", "UAVA_BAL"));
        assertEquals("200.00", get(msg, "OUT_DAT_2", "CUR_AC_BAL"));
        assertEquals("1", get(msg, "OUT_DAT_2", "HLD_NO"));
        assertEquals("45.00", bal(AC1, "2", "UAVA_BAL"));
    }

    @Test
    public void unHoldUserByMobileReleasesGivenAmounts() throws Exception {
        deposit();
        job("HoldUser", "USR_NO=U0001 CAP_TYP1=1 AMT1=120 CAP_TYP2=2 AMT2=45" + HD);
        // Releases 20 of the 120 and all 45 by mobile number; the emptied type 2 hold is expected
        // at HLD_STS 1.
        HiETF msg = job("UnHoldUser", "MBL_NO=13800000001 CAP_TYP1=1 AMT1=20 CAP_TYP2=2 AMT2=45 HLD_NO=1"
                + " TX_TYP=04 BUS_TYP=0401");
        assertEquals("ACM00000", code(msg));
        assertEquals("100.00", bal(AC1, "1", "UAVA_BAL"));
        assertEquals("0.00", bal(AC1, "2", "UAVA_BAL"));
        assertEquals("1", row("SELECT HLD_STS FROM ACMTHOLD WHERE AC_NO = ? AND CAP_TYP = '2'", AC1).get("HLD_STS"));
    }

    @Test
    public void unHoldUserWithoutFundTypeReleasesTheWholeHolds() throws Exception {
        deposit();
        job("HoldUser", "USR_NO=U0001 CAP_TYP1=1 AMT1=120 CAP_TYP2=2 AMT2=45" + HD);
        // With no CAP_TYP slot, AMT1=1 does not limit the release: both holds under HLD_NO 1 are
        // expected to be released whole, and slot 2 reports RELS_AMT 45.00.
        HiETF msg = job("UnHoldUser", "USR_NO=U0001 AMT1=1 HLD_NO=1 TX_TYP=04 BUS_TYP=0401");
        assertEquals("ACM00000", code(msg));
        assertEquals("2", get(msg, "OUT_DAT_2", "CAP_TYP"));
        assertEquals("45.00", get(msg, "OUT_DAT_2", "RELS_AMT"));
        assertEquals("0.00", bal(AC1, "1", "UAVA_BAL"));
        assertEquals("0.00", bal(AC1, "2", "UAVA_BAL"));
        // The count covers the whole table, so it includes only this test's two holds.
        assertEquals("2", row("SELECT COUNT(*) N FROM ACMTHOLD WHERE HLD_STS = '1'").get("N"));
    }

    @Test
    public void noOwnerIsRefused() throws Exception {
        // Each call has slot fields but no owner field; every job is expected to give the same
        // code.
        String[][] calls = { { "UserDeposit", "CAP_TYP1=1 AMT1=10" + DP },
                { "UserDepositCancel", "OLD_CAP_TYP1=1 OLD_AMT1=10" },
                { "UserWithdraw", "CAP_TYP1=1 AMT1=10" + WD },
                { "UserWithdrawCancel", "OLD_CAP_TYP1=1 OLD_AMT1=10" },
                { "UserHoldDeposit", "CAP_TYP1=1 AMT1=10" + DP },
                { "UserHoldWithdraw", "CAP_TYP1=1 AMT1=10 UN_HLD_AMT1=10" + WD },
                { "HoldUser", "CAP_TYP1=1 AMT1=10" + HD },
                { "UnHoldUser", "CAP_TYP1=1 AMT1=10 HLD_NO=1 TX_TYP=04 BUS_TYP=0401" } };
        for (String[] call : calls) {
            HiETF msg = job(call[0], call[1]);
            assertEquals(call[0], "ACM20075", code(msg));
            // The dot matches any character, so USR_NO, MBL_NO and their OLD_ forms all pass.
            assertTrue(call[0], get(msg, "GWA", "MSG_INF").matches("INP_DAT.(OLD_)?(USR|MBL)_NO IS NULL"));
        }
    }

    @Test
    public void amountWithoutFundTypeUndoesTheWholeCall() throws Exception {
        // AMT2 without CAP_TYP2 refuses the whole call even though slot 1 is complete, and the
        // empty ACMTACBL shows slot 1 was not kept.
        HiETF msg = job("UserDeposit", "USR_NO=U0001 CAP_TYP1=1 AMT1=100 AMT2=30" + DP);
        assertEquals("ACM20075", code(msg));
        assertEquals("INP_DAT.CAP_TYP IS NULL", get(msg, "GWA", "MSG_INF"));
        assertTrue(rows("SELECT * FROM ACMTACBL WHERE AC_NO = ?", AC1).isEmpty());

        // Withdraw and hold are refused the same way after a real deposit, leaving 500.00 and 0.00
        // held untouched.
        deposit();
        msg = job("UserWithdraw", "USR_NO=U0001 CAP_TYP1=1 AMT1=100 AMT2=30" + WD);
        assertEquals("INP_DAT.CAP_TYP IS NULL", get(msg, "GWA", "MSG_INF"));
        assertEquals("500.00", bal(AC1, "1", "CUR_AC_BAL"));
        msg = job("HoldUser", "USR_NO=U0001 CAP_TYP1=1 AMT1=100 AMT2=30" + HD);
        assertEquals("INP_DAT.CAP_TYP IS NULL", get(msg, "GWA", "MSG_INF"));
        assertEquals("0.00", bal(AC1, "1", "UAVA_BAL"));
    }

    @Test
    public void fundTypeWithoutAmountIsRefused() throws Exception {
        // A fund type without an amount gives ACM20075 on deposit, while HoldUser answers ACM20073
        // and does not hold slot 2 either.
        HiETF msg = job("UserDeposit", "USR_NO=U0001 CAP_TYP1=1" + DP);
        assertEquals("ACM20075", code(msg));
        assertEquals("INP_DAT.AMT IS NULL", get(msg, "GWA", "MSG_INF"));
        deposit();
        msg = job("HoldUser", "USR_NO=U0001 CAP_TYP1=1 CAP_TYP2=2 AMT2=10" + HD);
        assertEquals("ACM20073", code(msg));
        assertEquals("0.00", bal(AC1, "2", "UAVA_BAL"));
    }

    @Test
    public void zeroAmountSlotIsSkipped() throws Exception {
        // A zero amount skips its slot: there is no OUT_DAT_1 node, and only the type 2 balance
        // row is made.
        HiETF msg = job("UserDeposit", "USR_NO=U0001 CAP_TYP1=1 AMT1=0 CAP_TYP2=2 AMT2=30" + DP);
        assertEquals("ACM00000", code(msg));
        assertNull(msg.getChildNode("OUT_DAT_1"));
        assertEquals("30.00", get(msg, "OUT_DAT_2", "CUR_AC_BAL"));
        assertEquals(1, rows("SELECT * FROM ACMTACBL WHERE AC_NO = ?", AC1).size());
    }

    @Test
    public void laterSlotIsServedAfterABlankOne() throws Exception {
        // Slots need not start at 1. The deposit uses slot 2, the withdrawal answers in OUT_DAT_3
        // with 200 - 50 = 150.00, and the cancels use other slot numbers for the same fund type.
        HiETF dep = job("UserDeposit", "USR_NO=U0001 CAP_TYP2=2 AMT2=200" + DP);
        HiETF wd = job("UserWithdraw", "USR_NO=U0001 CAP_TYP3=2 AMT3=50" + WD);
        assertEquals("150.00", get(wd, "OUT_DAT_3", "CUR_AC_BAL"));
        assertEquals("ACM00000", code(job("UserWithdrawCancel", "OLD_USR_NO=U0001 OLD_CAP_TYP2=2 OLD_AMT2=50"
                + old(wd))));
        assertEquals("ACM00000", code(job("UserDepositCancel", "OLD_USR_NO=U0001 OLD_CAP_TYP3=2 OLD_AMT3=200"
                + old(dep))));
        assertEquals("0.00", bal(AC1, "2", "CUR_AC_BAL"));
        // Two reversed rows on AC1 show that both cancels were written.
        assertEquals(2, rows("SELECT * FROM ACMTCDDT WHERE AC_NO = ? AND RVS_TX_TYP = 'C'", AC1).size());

        // Hold deposit, then hold withdraw, using slot 2 alone: 40 is held, then released and
        // withdrawn, back to 0.00.
        job("UserHoldDeposit", "USR_NO=U0001 CAP_TYP2=2 AMT2=40 HLD_CD=01" + DP);
        assertEquals("40.00", bal(AC1, "2", "UAVA_BAL"));
        job("UserHoldWithdraw", "USR_NO=U0001 CAP_TYP2=2 AMT2=40 UN_HLD_AMT2=40 HLD_NO=1" + WD);
        assertEquals("0.00", bal(AC1, "2", "CUR_AC_BAL"));
    }

    @Test
    public void unrealNamedUserKeepsTheLowerMaximumBalance() throws Exception {
        // The same 1000.01 is refused for U0002 with ACM20096 but accepted for U0001.
        HiETF msg = job("UserDeposit", "USR_NO=U0002 CAP_TYP1=1 AMT1=1000.01" + DP);
        assertEquals("ACM20096", code(msg));
        msg = job("UserDeposit", "USR_NO=U0001 CAP_TYP1=1 AMT1=1000.01" + DP);
        assertEquals("ACM00000", code(msg));
    }

    @Test
    public void holdWithdrawOverTheReleasedAmountIsRefused() throws Exception {
        job("UserHoldDeposit", "USR_NO=U0001 CAP_TYP1=1 AMT1=100 HLD_CD=01" + DP);
        // Withdrawing 60 while releasing only 50 is refused with ACM20093, and the held 100.00
        // stays.
        HiETF msg = job("UserHoldWithdraw", "USR_NO=U0001 CAP_TYP1=1 AMT1=60 UN_HLD_AMT1=50 HLD_NO=1" + WD);
        assertEquals("ACM20093", code(msg));
        assertEquals("100.00", bal(AC1, "1", "UAVA_BAL"));
    }
}
