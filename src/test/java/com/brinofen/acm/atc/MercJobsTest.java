/*
 * Exercises the merchant jobs, which take numbered slots CAP_TYPn/AMTn and apply one posting, hold
 * or release per slot, replying in a matching OUT_DAT_n node. Each call is one space-separated
 * text of NAME=value pairs passed to job; cancels append the text old builds from the earlier
 * reply. The owner may be named by MERC_ID1, MERC_ID, USR_NO or their OLD_ forms, and the tests
 * mix them. Several tests check that a bad slot undoes the whole call, leaving earlier slots
 * unapplied, while zero or blank slots are skipped.
 */
package com.brinofen.acm.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinofen.message.HiETF;

import org.junit.Test;

/** The merchant jobs on the main account (AC_TYP 800) of M0001 (USR_NO U8001) from the example data. */
public class MercJobsTest extends HostTestBase {
    /**
     * The merchant's account, whose balance rows bal reads per fund type.
     */
    private static final String AC = "8000000000000001";
    /**
     * Each suffix starts with a space so it can be appended to slot text. DP and WD fix the order
     * numbers O1 and O2, and HD is the hold's transaction fields.
     */
    private static final String DP = " TX_CD=DP01 TX_TYP=01 BUS_TYP=0101 ORD_TYP=01 ORD_NO=O1";
    private static final String WD = " TX_CD=WD01 TX_TYP=02 BUS_TYP=0201 ORD_TYP=01 ORD_NO=O2";
    private static final String HD = " HLD_CD=01 TX_TYP=03 BUS_TYP=0301 ORD_TYP=01 ORD_NO=O3";

    private String bal(String capTyp, String column) throws Exception {
        return row("SELECT * FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP = ?", AC, capTyp).get(column);
    }

    /**
     * 1000 to fund type 1 and 300 to fund type 2, named by merchant id.
     */
    private HiETF deposit() throws Exception {
        return job("MercDeposit", "MERC_ID1=M0001 CAP_TYP1=1 AMT1=1000 CAP_TYP2=2 AMT2=300" + DP);
    }

    /**
     * Takes 200 and 50 back, naming the owner by user number instead.
     */
    private HiETF withdraw() throws Exception {
        return job("MercWithdraw", "USR_NO=U8001 CAP_TYP1=1 AMT1=200 CAP_TYP2=2 AMT2=50" + WD);
    }

    @Test
    public void mercDepositCreditsEachFundType() throws Exception {
        HiETF msg = deposit();
        assertEquals("ACM00000", code(msg));
        // Slot 1 reports CUR_AC_BAL and slot 2 reports BAL, both after the credit.
        assertEquals("1000.00", get(msg, "OUT_DAT_1", "CUR_AC_BAL"));
        assertEquals("2", get(msg, "OUT_DAT_2", "CAP_TYP"));
        assertEquals("300.00", get(msg, "OUT_DAT_2", "BAL"));
        assertEquals("1000.00", bal("1", "CUR_AC_BAL"));
        assertEquals("300.00", bal("2", "CUR_AC_BAL"));
    }

    @Test
    public void mercDepositCancelReversesEachFundType() throws Exception {
        // The cancel of both slots returns both fund types to 0.
        HiETF msg = job("MercDepositCancel", "OLD_USR_NO=U8001 OLD_CAP_TYP1=1 OLD_AMT1=1000"
                + " OLD_CAP_TYP2=2 OLD_AMT2=300" + old(deposit()));
        assertEquals("ACM00000", code(msg));
        assertEquals("0.00", get(msg, "OUT_DAT_1", "CUR_AC_BAL"));
        assertEquals("0.00", get(msg, "OUT_DAT_2", "BAL"));
        assertEquals("0.00", bal("2", "CUR_AC_BAL"));
    }

    @Test
    public void mercWithdrawDebitsEachFundType() throws Exception {
        deposit();
        HiETF msg = withdraw();
        assertEquals("ACM00000", code(msg));
        // 1000-200=800 and 300-50=250.
        assertEquals("800.00", get(msg, "OUT_DAT_1", "CUR_AC_BAL"));
        assertEquals("250.00", get(msg, "OUT_DAT_2", "BAL"));
        assertEquals("250.00", bal("2", "CUR_AC_BAL"));
    }

    @Test
    public void mercWithdrawCancelCreditsTheWithdrawalBack() throws Exception {
        deposit();
        HiETF wd = withdraw();
        HiETF msg = job("MercWithdrawCancel", "OLD_MERC_ID1=M0001 OLD_CAP_TYP1=1 OLD_AMT1=200"
                + " OLD_CAP_TYP2=2 OLD_AMT2=50" + old(wd));
        assertEquals("ACM00000", code(msg));
        assertEquals("1000.00", get(msg, "OUT_DAT_1", "CUR_AC_BAL"));
        assertEquals("300.00", get(msg, "OUT_DAT_2", "CUR_AC_BAL"));
        // The withdrawal left no overdraft, so the credit back shows OD_AMT 0. The original
        // fund-type-2 detail row is flagged C.
        assertEquals("0.00", get(msg, "OUT_DAT_2", "OD_AMT"));
        assertEquals("1000.00", bal("1", "CUR_AC_BAL"));
        assertEquals("300.00", bal("2", "CUR_AC_BAL"));
        assertEquals("C", row("SELECT RVS_TX_TYP FROM ACMTCDDT WHERE JRN_NO = ? AND CAP_TYP = '2'",
                get(wd, "GWA", "JRN_NO")).get("RVS_TX_TYP"));
    }

    @Test
    public void holdMerchHoldsEachFundType() throws Exception {
        deposit();
        HiETF msg = job("HoldMerch", "MERC_ID=M0001 CAP_TYP1=1 AMT1=150 CAP_TYP2=2 AMT2=40" + HD);
        assertEquals("ACM00000", code(msg));
        assertEquals("1", get(msg, "OUT_DAT_1", "HLD_NO"));
        assertEquals("150.00", get(msg, "OUT_DAT_1", "UAVA_BAL"));
        // Holding 40 of type 2 leaves its CUR_AC_BAL at 300 and raises UAVA_BAL to 40.
        assertEquals("300.00", get(msg, "OUT_DAT_2", "CUR_AC_BAL"));
        assertEquals("40.00", bal("2", "UAVA_BAL"));
    }

    @Test
    public void unHoldMerchReleasesGivenAmounts() throws Exception {
        deposit();
        job("HoldMerch", "USR_NO=U8001 CAP_TYP1=1 AMT1=150 CAP_TYP2=2 AMT2=40" + HD);
        // Releasing 50 of 150 and 15 of 40 leaves 100 and 25 unavailable, and the type-2 hold row
        // drops to 25.
        HiETF msg = job("UnHoldMerch", "USR_NO=U8001 CAP_TYP1=1 AMT1=50 CAP_TYP2=2 AMT2=15 HLD_NO=1"
                + " TX_TYP=04 BUS_TYP=0401");
        assertEquals("ACM00000", code(msg));
        assertEquals("100.00", bal("1", "UAVA_BAL"));
        assertEquals("25.00", bal("2", "UAVA_BAL"));
        assertEquals("25.00", row("SELECT HLD_BAL FROM ACMTHOLD WHERE AC_NO = ? AND CAP_TYP = '2'", AC)
                .get("HLD_BAL"));
    }

    @Test
    public void noOwnerIsRefused() throws Exception {
        // Every job is given fund slots but no merchant id or user number, and each answers
        // ACM20075.
        String[][] calls = { { "MercDeposit", "CAP_TYP1=1 AMT1=10" + DP },
                { "MercDepositCancel", "OLD_CAP_TYP1=1 OLD_AMT1=10" },
                { "MercWithdraw", "CAP_TYP1=1 AMT1=10" + WD },
                { "MercWithdrawCancel", "OLD_CAP_TYP1=1 OLD_AMT1=10" },
                { "HoldMerch", "CAP_TYP1=1 AMT1=10" + HD },
                { "UnHoldMerch", "CAP_TYP1=1 AMT1=10 HLD_NO=1 TX_TYP=04 BUS_TYP=0401" } };
        for (String[] call : calls) {
            assertEquals(call[0], "ACM20075", code(job(call[0], call[1])));
        }
    }

    @Test
    public void amountWithoutFundTypeUndoesTheWholeCall() throws Exception {
        deposit();
        // AMT2 has no CAP_TYP2, so the call fails with MSG_INF INP_DAT.CAP_TYP, and slot 1's
        // withdrawal of 100 is not kept either (still 1000).
        HiETF msg = job("MercWithdraw", "MERC_ID1=M0001 CAP_TYP1=1 AMT1=100 AMT2=30" + WD);
        assertEquals("ACM20075", code(msg));
        assertEquals("INP_DAT.CAP_TYP", get(msg, "GWA", "MSG_INF"));
        assertEquals("1000.00", bal("1", "CUR_AC_BAL"));

        // Here the withdrawal of 200 stands (800) because its cancel lacks OLD_CAP_TYP2.
        msg = job("MercWithdrawCancel", "OLD_USR_NO=U8001 OLD_CAP_TYP1=1 OLD_AMT1=200 OLD_AMT2=50" + old(withdraw()));
        assertEquals("INP_DAT.OLD_CAP_TYP IS NULL", get(msg, "GWA", "MSG_INF"));
        assertEquals("800.00", bal("1", "CUR_AC_BAL"));

        msg = job("HoldMerch", "MERC_ID=M0001 CAP_TYP1=1 AMT1=100 AMT2=30" + HD);
        assertEquals("ACM20075", code(msg));
        assertEquals("0.00", bal("1", "UAVA_BAL"));
    }

    @Test
    public void holdMerchNeedsAnAmountPerFundTypeAndTheFunds() throws Exception {
        deposit();
        // CAP_TYP1 without AMT1 gives ACM20073. 300.01 is over the 300 of type 2, giving ACM20023,
        // and the 10 held in slot 1 is also dropped.
        HiETF msg = job("HoldMerch", "MERC_ID=M0001 CAP_TYP1=1 CAP_TYP2=2 AMT2=10" + HD);
        assertEquals("ACM20073", code(msg));
        msg = job("HoldMerch", "MERC_ID=M0001 CAP_TYP1=1 AMT1=10 CAP_TYP2=2 AMT2=300.01" + HD);
        assertEquals("ACM20023", code(msg));
        assertEquals("0.00", bal("1", "UAVA_BAL"));
    }

    @Test
    public void unHoldMerchOverTheHoldUndoesTheWholeCall() throws Exception {
        deposit();
        job("HoldMerch", "MERC_ID=M0001 CAP_TYP1=1 AMT1=150 CAP_TYP2=2 AMT2=40" + HD);
        // 41 is over the 40 held, so the whole call fails with ACM20091 and slot 1 stays at 150.
        HiETF msg = job("UnHoldMerch", "MERC_ID=M0001 CAP_TYP1=1 AMT1=50 CAP_TYP2=2 AMT2=41 HLD_NO=1"
                + " TX_TYP=04 BUS_TYP=0401");
        assertEquals("ACM20091", code(msg));
        assertEquals("150.00", bal("1", "UAVA_BAL"));
    }

    @Test
    public void zeroAmountSlotIsSkipped() throws Exception {
        // AMT1=0 produces no OUT_DAT_1 and no type-1 balance row, leaving one row, for type 2.
        HiETF msg = job("MercDeposit", "USR_NO=U8001 CAP_TYP1=1 AMT1=0 CAP_TYP2=2 AMT2=30" + DP);
        assertEquals("ACM00000", code(msg));
        assertNull(msg.getChildNode("OUT_DAT_1"));
        assertEquals("30.00", get(msg, "OUT_DAT_2", "CUR_AC_BAL"));
        assertEquals(1, rows("SELECT * FROM ACMTACBL WHERE AC_NO = ?", AC).size());
    }

    @Test
    public void laterSlotIsServedAfterABlankOne() throws Exception {
        // The postings use slots 2 and 3, and the cancels name them in slots 3 and 2. Slots need
        // not be contiguous or match the original: 300-50+50-300=0, with two detail rows flagged
        // C.
        HiETF dep = job("MercDeposit", "MERC_ID1=M0001 CAP_TYP2=2 AMT2=300" + DP);
        HiETF wd = job("MercWithdraw", "USR_NO=U8001 CAP_TYP3=2 AMT3=50" + WD);
        assertEquals("250.00", get(wd, "OUT_DAT_3", "CUR_AC_BAL"));
        assertEquals("ACM00000", code(job("MercWithdrawCancel", "OLD_USR_NO=U8001 OLD_CAP_TYP2=2 OLD_AMT2=50"
                + old(wd))));
        assertEquals("ACM00000", code(job("MercDepositCancel", "OLD_USR_NO=U8001 OLD_CAP_TYP3=2 OLD_AMT3=300"
                + old(dep))));
        assertEquals("0.00", bal("2", "CUR_AC_BAL"));
        assertEquals(2, rows("SELECT * FROM ACMTCDDT WHERE AC_NO = ? AND RVS_TX_TYP = 'C'", AC).size());
    }
}
