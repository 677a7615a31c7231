package com.brinofen.acm.atc;

import static org.junit.Assert.assertEquals;

import com.brinofen.message.HiETF;

import java.util.Map;

import org.junit.Test;

/** Holds on a main account and their release, through the host. */
public class HoldAccountTest extends HostTestBase {
    static final String AC = "1000000000000001";

    HiETF post(String job, String amt) throws Exception {
        return run(job, "AC_NO=" + AC, "CAP_TYP=1", "AMT=" + amt, "TX_CD=TX01", "TX_TYP=01",
                "BUS_TYP=0101", "ORD_TYP=01", "ORD_NO=ORD" + amt);
    }

    static String code(HiETF msg) {
        return msg.getChildNode("GWA").getChildValue("MSG_CD");
    }

    Map<String, String> bal() throws Exception {
        return row("SELECT * FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP = '1'", AC);
    }

    Map<String, String> detail(HiETF msg) throws Exception {
        return row("SELECT * FROM ACMTCDDT WHERE JRN_NO = ?", msg.getChildNode("GWA").getChildValue("JRN_NO"));
    }

    void sql(String sql) throws Exception {
        conn.createStatement().execute(sql);
        conn.commit();
    }

    HiETF hold(String amt, String... more) throws Exception {
        String[] fields = { "AC_NO=" + AC, "CAP_TYP=1", "HLD_AMT=" + amt, "HLD_CD=01", "TX_TYP=03",
                "BUS_TYP=0301", "ORD_TYP=03", "ORD_NO=H" + amt };
        String[] all = new String[fields.length + more.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return run("HoldAccount", all);
    }

    HiETF release(String... fields) throws Exception {
        String[] all = new String[fields.length + 3];
        all[0] = "AC_NO=" + AC;
        all[1] = "TX_TYP=03";
        all[2] = "BUS_TYP=0302";
        System.arraycopy(fields, 0, all, 3, fields.length);
        return run("UnHoldAccount", all);
    }

    Map<String, String> holdRow(String hldNo) throws Exception {
        return row("SELECT * FROM ACMTHOLD WHERE AC_NO = ? AND HLD_NO = ?", AC, hldNo);
    }

    @Test
    public void holdReducesAvailableAndReleaseRestoresIt() throws Exception {
        post("MainAccountDeposit", "100");
        HiETF msg = hold("40");
        assertEquals("ACM00000", code(msg));
        assertEquals("1", msg.getChildNode("OUT_DAT").getChildValue("HLD_NO"));
        assertEquals("40.00", bal().get("UAVA_BAL"));
        assertEquals("40.00", holdRow("1").get("HLD_BAL"));
        assertEquals("40.00", detail(msg).get("HOLD_AMT"));
        assertEquals("ACM20012", code(post("MainAccountWithdraw", "70")));

        assertEquals("ACM00000", code(release("CAP_TYP=1", "HLD_NO=1", "UN_HLD_AMT=15")));
        assertEquals("25.00", bal().get("UAVA_BAL"));
        assertEquals("25.00", holdRow("1").get("HLD_BAL"));
        HiETF whole = release("CAP_TYP=1", "HLD_NO=1");
        assertEquals("ACM00000", code(whole));
        assertEquals("0.00", bal().get("UAVA_BAL"));
        assertEquals("0.00", holdRow("1").get("HLD_BAL"));
        assertEquals("1", holdRow("1").get("HLD_STS"));
        assertEquals("-25.00", detail(whole).get("HOLD_AMT"));
        release("CAP_TYP=1", "HLD_NO=1");
        assertEquals("0.00", bal().get("UAVA_BAL"));
        assertEquals("ACM00000", code(post("MainAccountWithdraw", "70")));
    }

    @Test
    public void wholeReleaseWithoutCapTypUsesTheBalanceRow() throws Exception {
        post("MainAccountDeposit", "100");
        hold("20");
        HiETF msg = release("HLD_NO=1");
        assertEquals("ACM00000", code(msg));
        assertEquals("0.00", bal().get("UAVA_BAL"));
        assertEquals("1", holdRow("1").get("HLD_STS"));
        assertEquals("1", detail(msg).get("CAP_TYP"));
        assertEquals("-20.00", detail(msg).get("HOLD_AMT"));
    }

    @Test
    public void secondFpHoldAddsToTheFpHold() throws Exception {
        post("MainAccountDeposit", "100");
        assertEquals("ACM00000", code(hold("30", "HLD_CD=FP")));
        assertEquals("ACM00000", code(hold("20", "HLD_CD=FP")));
        assertEquals("1", row("SELECT COUNT(*) N FROM ACMTHOLD").get("N"));
        assertEquals("50.00", row("SELECT HLD_BAL FROM ACMTHOLD WHERE HLD_CD = 'FP'").get("HLD_BAL"));
        assertEquals("50.00", bal().get("UAVA_BAL"));
        assertEquals("ACM00000", code(release("CAP_TYP=1", "HLD_CD=FP", "UN_HLD_AMT=50")));
        assertEquals("0.00", bal().get("UAVA_BAL"));
    }

    @Test
    public void holdsRefusedAndHarmlessMistakesAnswered() throws Exception {
        post("MainAccountDeposit", "100");
        assertEquals("ACM20023", code(hold("101")));
        sql("UPDATE RRCTBLMT SET MIN_BAL_LMT = 20 WHERE REAL_NM_FLG = '01'");
        assertEquals("ACM20100", code(hold("90")));
        assertEquals("ACM20097", code(hold("0")));
        hold("40");
        assertEquals("ACM20091", code(release("CAP_TYP=1", "HLD_NO=1", "UN_HLD_AMT=41")));
        assertEquals("ACM20075", code(release("CAP_TYP=1", "HLD_NO=1", "TX_TYP=")));
        assertEquals("40.00", bal().get("UAVA_BAL"));
        assertEquals("40.00", holdRow("1").get("HLD_BAL"));
    }
}
