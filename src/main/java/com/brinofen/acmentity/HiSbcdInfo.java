/*
 * Holds one ACMTSBCD row as forty-two String fields with plain getters and setters. Amounts,
 * dates, times and sequence numbers are all text, and no setter checks or converts its input, so
 * null and malformed values pass straight through. The row repeats the location and owner fields
 * of HiSbblInfo, and both have SUB_AC and ORD_SEQ. Still, nothing in this class ties a detail row
 * to a balance row; any such link is made by the callers that fill both.
 */
package com.brinofen.acmentity;

/**
 * 钱包账户明细 ACMTSBCD
 */
public class HiSbcdInfo {
    private String AC_CITY;
    /**
     * Kept as text. The tests pass eight-digit values such as 20300101 as GWA.AC_DT. The
     * inner-account cancel jobs refuse a cancel dated on another day than the posting, with
     * ACM20104 or ACM20029.
     */
    private String AC_DT;
    private String AC_ORG;
    private String AC_PROV;
    private String AC_TYP;
    /**
     * In the inner-account detail rows the tests read, the field of this name holds the balance
     * after that posting. For example, 100 in and then 50 in gives 150.00 on the second row.
     */
    private String BAL;
    private String BUS_CNL;
    private String BUS_TYP;
    private String CAP_TYP;
    private String CCY;
    private String CRD_BAL;
    private String CRD_SEQ;
    /**
     * In the inner-account details, a cancel is written on the same side as the posting it
     * reverses, with a negative amount. A cancelled 40 deposit gives CR_AMT -40.00, and a
     * cancelled 40 withdrawal gives DR_AMT -40.00; neither becomes a positive amount on the other
     * side.
     */
    private String CR_AMT;
    private String DR_AMT;
    private String FEE_AMT;
    /**
     * A journal number alone need not be unique. The tests write two inner details under one
     * JRN_NO, with JRN_SEQ 1 and 5, and a cancel chooses between them with OLD_JRN_NO_SEQ; the
     * pair JRN_NO and JRN_SEQ is what names one row.
     */
    private String JRN_NO;
    private String JRN_SEQ;
    private String MERC_ID;
    private String OLD_TX_DT;
    private String OLD_TX_TM;
    /**
     * The inner-account posting jobs, per the tests, refuse with ACM20075 when ORD_NO and other
     * order fields are left out of the request.
     */
    private String ORD_NO;
    private String ORD_SEQ;
    private String ORD_TYP;
    private String RMK;
    private String RVS_TX_FLG;
    /**
     * In the inner-account details, this is N on a live posting and becomes C once that posting is
     * cancelled. The cancel itself is stored as a separate row under its own journal number.
     */
    private String RVS_TX_TYP;
    private String SUB_AC;
    private String SYS_CNL;
    private String SYS_DT;
    private String SYS_TM;
    private String TX_AMT;
    private String TX_CD;
    private String TX_OPP_CD;
    private String TX_OPP_NM;
    private String TX_OPP_TYP;
    private String TX_TYP;
    private String USR_CITY;
    /**
     * Same name and type as the only field of HiPinfInfo; copying it between the two classes is
     * left to the caller.
     */
    private String USR_CITY_NM;
    private String USR_NO;
    private String USR_PROV;
    private String VCH_NO;
    private String VCH_NO_TYP;

    public String getAC_CITY() {
        return AC_CITY;
    }

    public void setAC_CITY(String AC_CITY) {
        this.AC_CITY = AC_CITY;
    }

    public String getAC_DT() {
        return AC_DT;
    }

    public void setAC_DT(String AC_DT) {
        this.AC_DT = AC_DT;
    }

    public String getAC_ORG() {
        return AC_ORG;
    }

    public void setAC_ORG(String AC_ORG) {
        this.AC_ORG = AC_ORG;
    }

    public String getAC_PROV() {
        return AC_PROV;
    }

    public void setAC_PROV(String AC_PROV) {
        this.AC_PROV = AC_PROV;
    }

    public String getAC_TYP() {
        return AC_TYP;
    }

    public void setAC_TYP(String AC_TYP) {
        this.AC_TYP = AC_TYP;
    }

    public String getBAL() {
        return BAL;
    }

    public void setBAL(String BAL) {
        this.BAL = BAL;
    }

    public String getBUS_CNL() {
        return BUS_CNL;
    }

    public void setBUS_CNL(String BUS_CNL) {
        this.BUS_CNL = BUS_CNL;
    }

    public String getBUS_TYP() {
        return BUS_TYP;
    }

    public void setBUS_TYP(String BUS_TYP) {
        this.BUS_TYP = BUS_TYP;
    }

    public String getCAP_TYP() {
        return CAP_TYP;
    }

    public void setCAP_TYP(String CAP_TYP) {
        this.CAP_TYP = CAP_TYP;
    }

    public String getCCY() {
        return CCY;
    }

    public void setCCY(String CCY) {
        this.CCY = CCY;
    }

    public String getCRD_BAL() {
        return CRD_BAL;
    }

    public void setCRD_BAL(String CRD_BAL) {
        this.CRD_BAL = CRD_BAL;
    }

    public String getCRD_SEQ() {
        return CRD_SEQ;
    }

    public void setCRD_SEQ(String CRD_SEQ) {
        this.CRD_SEQ = CRD_SEQ;
    }

    public String getCR_AMT() {
        return CR_AMT;
    }

    public void setCR_AMT(String CR_AMT) {
        this.CR_AMT = CR_AMT;
    }

    public String getDR_AMT() {
        return DR_AMT;
    }

    public void setDR_AMT(String DR_AMT) {
        this.DR_AMT = DR_AMT;
    }

    public String getFEE_AMT() {
        return FEE_AMT;
    }

    public void setFEE_AMT(String FEE_AMT) {
        this.FEE_AMT = FEE_AMT;
    }

    public String getJRN_NO() {
        return JRN_NO;
    }

    public void setJRN_NO(String JRN_NO) {
        this.JRN_NO = JRN_NO;
    }

    public String getJRN_SEQ() {
        return JRN_SEQ;
    }

    public void setJRN_SEQ(String JRN_SEQ) {
        this.JRN_SEQ = JRN_SEQ;
    }

    public String getMERC_ID() {
        return MERC_ID;
    }

    public void setMERC_ID(String MERC_ID) {
        this.MERC_ID = MERC_ID;
    }

    public String getOLD_TX_DT() {
        return OLD_TX_DT;
    }

    public void setOLD_TX_DT(String OLD_TX_DT) {
        this.OLD_TX_DT = OLD_TX_DT;
    }

    public String getOLD_TX_TM() {
        return OLD_TX_TM;
    }

    public void setOLD_TX_TM(String OLD_TX_TM) {
        this.OLD_TX_TM = OLD_TX_TM;
    }

    public String getORD_NO() {
        return ORD_NO;
    }

    public void setORD_NO(String ORD_NO) {
        this.ORD_NO = ORD_NO;
    }

    public String getORD_SEQ() {
        return ORD_SEQ;
    }

    public void setORD_SEQ(String ORD_SEQ) {
        this.ORD_SEQ = ORD_SEQ;
    }

    public String getORD_TYP() {
        return ORD_TYP;
    }

    public void setORD_TYP(String ORD_TYP) {
        this.ORD_TYP = ORD_TYP;
    }

    public String getRMK() {
        return RMK;
    }

    public void setRMK(String RMK) {
        this.RMK = RMK;
    }

    public String getRVS_TX_FLG() {
        return RVS_TX_FLG;
    }

    public void setRVS_TX_FLG(String RVS_TX_FLG) {
        this.RVS_TX_FLG = RVS_TX_FLG;
    }

    public String getRVS_TX_TYP() {
        return RVS_TX_TYP;
    }

    public void setRVS_TX_TYP(String RVS_TX_TYP) {
        this.RVS_TX_TYP = RVS_TX_TYP;
    }

    public String getSUB_AC() {
        return SUB_AC;
    }

    public void setSUB_AC(String SUB_AC) {
        this.SUB_AC = SUB_AC;
    }

    public String getSYS_CNL() {
        return SYS_CNL;
    }

    public void setSYS_CNL(String SYS_CNL) {
        this.SYS_CNL = SYS_CNL;
    }

    public String getSYS_DT() {
        return SYS_DT;
    }

    public void setSYS_DT(String SYS_DT) {
        this.SYS_DT = SYS_DT;
    }

    public String getSYS_TM() {
        return SYS_TM;
    }

    public void setSYS_TM(String SYS_TM) {
        this.SYS_TM = SYS_TM;
    }

    public String getTX_AMT() {
        return TX_AMT;
    }

    public void setTX_AMT(String TX_AMT) {
        this.TX_AMT = TX_AMT;
    }

    public String getTX_CD() {
        return TX_CD;
    }

    public void setTX_CD(String TX_CD) {
        this.TX_CD = TX_CD;
    }

    public String getTX_OPP_CD() {
        return TX_OPP_CD;
    }

    public void setTX_OPP_CD(String TX_OPP_CD) {
        this.TX_OPP_CD = TX_OPP_CD;
    }

    public String getTX_OPP_NM() {
        return TX_OPP_NM;
    }

    public void setTX_OPP_NM(String TX_OPP_NM) {
        this.TX_OPP_NM = TX_OPP_NM;
    }

    public String getTX_OPP_TYP() {
        return TX_OPP_TYP;
    }

    public void setTX_OPP_TYP(String TX_OPP_TYP) {
        this.TX_OPP_TYP = TX_OPP_TYP;
    }

    public String getTX_TYP() {
        return TX_TYP;
    }

    public void setTX_TYP(String TX_TYP) {
        this.TX_TYP = TX_TYP;
    }

    public String getUSR_CITY() {
        return USR_CITY;
    }

    public void setUSR_CITY(String USR_CITY) {
        this.USR_CITY = USR_CITY;
    }

    public String getUSR_CITY_NM() {
        return USR_CITY_NM;
    }

    public void setUSR_CITY_NM(String USR_CITY_NM) {
        this.USR_CITY_NM = USR_CITY_NM;
    }

    public String getUSR_NO() {
        return USR_NO;
    }

    public void setUSR_NO(String USR_NO) {
        this.USR_NO = USR_NO;
    }

    public String getUSR_PROV() {
        return USR_PROV;
    }

    public void setUSR_PROV(String USR_PROV) {
        this.USR_PROV = USR_PROV;
    }

    public String getVCH_NO() {
        return VCH_NO;
    }

    public void setVCH_NO(String VCH_NO) {
        this.VCH_NO = VCH_NO;
    }

    public String getVCH_NO_TYP() {
        return VCH_NO_TYP;
    }

    public void setVCH_NO_TYP(String VCH_NO_TYP) {
        this.VCH_NO_TYP = VCH_NO_TYP;
    }
}
