package com.brinofen.acm.atc;

import static org.junit.Assert.assertEquals;

import com.brinofen.message.HiETF;

import java.util.Map;

import org.junit.Test;

public class MainAccountDepositTest extends HostTestBase {
    @Test
    public void depositCreditsBalanceAndWritesDetail() throws Exception {
        HiETF msg = run("MainAccountDeposit", "AC_NO=1000000000000001", "CAP_TYP=1", "AMT=100",
                "TX_CD=DP01", "TX_TYP=01", "BUS_TYP=0101", "ORD_TYP=01", "ORD_NO=ORD001");
        assertEquals("ACM00000", msg.getChildNode("GWA").getChildValue("MSG_CD"));
        assertEquals("100.00", msg.getChildNode("OUT_DAT").getChildValue("CUR_AC_BAL"));

        Map<String, String> bal = row("SELECT * FROM ACMTACBL WHERE AC_NO = ? AND CAP_TYP = ?",
                "1000000000000001", "1");
        assertEquals("100.00", bal.get("CUR_AC_BAL"));
        assertEquals("0.00", bal.get("NOT_TX_AVA_BAL"));
        Map<String, String> dtl = row("SELECT * FROM ACMTCDDT WHERE JRN_NO = ?",
                msg.getChildNode("GWA").getChildValue("JRN_NO"));
        assertEquals("100.00", dtl.get("CR_AMT"));
        assertEquals("100.00", dtl.get("BAL"));
        assertEquals("ORD001", dtl.get("ORD_NO"));
    }
}
