/*
 * Holds twenty-two string fields for one record through get and set pairs, with no logic of its
 * own. The start and end of a period are spread over four fields, EFF_DT, EFF_TM, EXP_DT and
 * EXP_TM, and the class never compares or combines them. HLD_BAL and NOT_TX_AMT are text as well,
 * so the class never checks that either is numeric or non-negative.
 */
package com.brinofen.acmentity;

/**
 * 冻结明细 ACMTHOLD
 */
public class HiHoldInfo {
    private String AC_NO;
    private String CAP_TYP;
    private String CCY;
    private String DUE_PROC_MOD;
    /**
     * Nothing checks that EXP_DT falls after EFF_DT; a record whose end precedes its start is
     * stored without complaint.
     */
    private String EFF_DT;
    private String EFF_TM;
    private String EXP_DT;
    private String EXP_TM;
    /**
     * HLD_BAL is text, so "100".compareTo("20") is negative because comparison goes character by
     * character ('1' before '2'). Amount order needs both values parsed, for example to
     * BigDecimal.
     */
    private String HLD_BAL;
    private String HLD_CD;
    /**
     * HLD_NO is also a field of HiCddtInfo, but the objects hold no reference to each other.
     * Matching a detail record to this one takes an explicit equals on the two strings.
     */
    private String HLD_NO;
    /**
     * HLD_STS can hold any string; no set of allowed states is enforced here.
     */
    private String HLD_STS;
    private String NOT_TX_AMT;
    private String ORD_NO;
    private String ORD_TYP;
    /**
     * PAY_FLG is a String, not a boolean, so null, "" and any other text are all possible values.
     */
    private String PAY_FLG;
    private String RMK;
    private String SYS_DT;
    private String SYS_TM;
    private String USR_CITY;
    private String USR_NO;
    private String USR_PROV;

    public String getAC_NO() {
        return AC_NO;
    }

    public void setAC_NO(String AC_NO) {
        this.AC_NO = AC_NO;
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

    public String getDUE_PROC_MOD() {
        return DUE_PROC_MOD;
    }

    public void setDUE_PROC_MOD(String DUE_PROC_MOD) {
        this.DUE_PROC_MOD = DUE_PROC_MOD;
    }

    public String getEFF_DT() {
        return EFF_DT;
    }

    public void setEFF_DT(String EFF_DT) {
        this.EFF_DT = EFF_DT;
    }

    public String getEFF_TM() {
        return EFF_TM;
    }

    public void setEFF_TM(String EFF_TM) {
        this.EFF_TM = EFF_TM;
    }

    public String getEXP_DT() {
        return EXP_DT;
    }

    public void setEXP_DT(String EXP_DT) {
        this.EXP_DT = EXP_DT;
    }

    public String getEXP_TM() {
        return EXP_TM;
    }

    public void setEXP_TM(String EXP_TM) {
        this.EXP_TM = EXP_TM;
    }

    public String getHLD_BAL() {
        return HLD_BAL;
    }

    public void setHLD_BAL(String HLD_BAL) {
        this.HLD_BAL = HLD_BAL;
    }

    public String getHLD_CD() {
        return HLD_CD;
    }

    public void setHLD_CD(String HLD_CD) {
        this.HLD_CD = HLD_CD;
    }

    public String getHLD_NO() {
        return HLD_NO;
    }

    public void setHLD_NO(String HLD_NO) {
        this.HLD_NO = HLD_NO;
    }

    public String getHLD_STS() {
        return HLD_STS;
    }

    public void setHLD_STS(String HLD_STS) {
        this.HLD_STS = HLD_STS;
    }

    public String getNOT_TX_AMT() {
        return NOT_TX_AMT;
    }

    public void setNOT_TX_AMT(String NOT_TX_AMT) {
        this.NOT_TX_AMT = NOT_TX_AMT;
    }

    public String getORD_NO() {
        return ORD_NO;
    }

    public void setORD_NO(String ORD_NO) {
        this.ORD_NO = ORD_NO;
    }

    public String getORD_TYP() {
        return ORD_TYP;
    }

    public void setORD_TYP(String ORD_TYP) {
        this.ORD_TYP = ORD_TYP;
    }

    public String getPAY_FLG() {
        return PAY_FLG;
    }

    public void setPAY_FLG(String PAY_FLG) {
        this.PAY_FLG = PAY_FLG;
    }

    public String getRMK() {
        return RMK;
    }

    public void setRMK(String RMK) {
        this.RMK = RMK;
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

    public String getUSR_CITY() {
        return USR_CITY;
    }

    public void setUSR_CITY(String USR_CITY) {
        this.USR_CITY = USR_CITY;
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

    /**
     * No constructor takes arguments, so filling an instance completely takes twenty-two setter
     * calls, one per field.
     */
    public void setUSR_PROV(String USR_PROV) {
        this.USR_PROV = USR_PROV;
    }
}
