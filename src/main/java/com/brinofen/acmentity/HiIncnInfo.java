/*
 * Holds seventeen string fields for one record, each behind its own getter and setter, with no
 * other code. RVS_AMT, RVS_BAL and RVS_MAX_SEQ are separate text values that the class never
 * relates to one another. RVS_NO, RVS_NO_TYP and RVS_JRN share their names with fields of
 * HiIndtInfo, though nothing links the two classes.
 */
package com.brinofen.acmentity;

/**
 * 内部账户挂销账登记簿 ACMTINCN
 */
public class HiIncnInfo {
    private String AC_DT;
    private String AC_NO;
    private String BAL_DC_FLG;
    private String CAP_TYP;
    private String CCY;
    private String EXP_DT;
    /**
     * LAST_RVS_JRN and RVS_JRN are stored separately; updating one does not move the old value
     * into the other.
     */
    private String LAST_RVS_JRN;
    private String RMK;
    /**
     * No subtraction happens here: setting RVS_AMT to "40" leaves RVS_BAL at its earlier value.
     */
    private String RVS_AMT;
    private String RVS_BAL;
    private String RVS_DT;
    private String RVS_JRN;
    /**
     * RVS_MAX_SEQ is text, so stepping it takes a parse and reformat by the caller. In Java, "9" +
     * 1 concatenates to "91" rather than adding.
     */
    private String RVS_MAX_SEQ;
    private String RVS_NO;
    private String RVS_NO_TYP;
    private String RVS_STS;
    /**
     * TX_CD is also a field of HiCddtInfo and HiIndtInfo; each class keeps its own unlinked copy.
     */
    private String TX_CD;

    public String getAC_DT() {
        return AC_DT;
    }

    public void setAC_DT(String AC_DT) {
        this.AC_DT = AC_DT;
    }

    public String getAC_NO() {
        return AC_NO;
    }

    public void setAC_NO(String AC_NO) {
        this.AC_NO = AC_NO;
    }

    public String getBAL_DC_FLG() {
        return BAL_DC_FLG;
    }

    public void setBAL_DC_FLG(String BAL_DC_FLG) {
        this.BAL_DC_FLG = BAL_DC_FLG;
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

    public String getEXP_DT() {
        return EXP_DT;
    }

    public void setEXP_DT(String EXP_DT) {
        this.EXP_DT = EXP_DT;
    }

    public String getLAST_RVS_JRN() {
        return LAST_RVS_JRN;
    }

    public void setLAST_RVS_JRN(String LAST_RVS_JRN) {
        this.LAST_RVS_JRN = LAST_RVS_JRN;
    }

    public String getRMK() {
        return RMK;
    }

    public void setRMK(String RMK) {
        this.RMK = RMK;
    }

    public String getRVS_AMT() {
        return RVS_AMT;
    }

    public void setRVS_AMT(String RVS_AMT) {
        this.RVS_AMT = RVS_AMT;
    }

    public String getRVS_BAL() {
        return RVS_BAL;
    }

    public void setRVS_BAL(String RVS_BAL) {
        this.RVS_BAL = RVS_BAL;
    }

    public String getRVS_DT() {
        return RVS_DT;
    }

    public void setRVS_DT(String RVS_DT) {
        this.RVS_DT = RVS_DT;
    }

    public String getRVS_JRN() {
        return RVS_JRN;
    }

    public void setRVS_JRN(String RVS_JRN) {
        this.RVS_JRN = RVS_JRN;
    }

    public String getRVS_MAX_SEQ() {
        return RVS_MAX_SEQ;
    }

    public void setRVS_MAX_SEQ(String RVS_MAX_SEQ) {
        this.RVS_MAX_SEQ = RVS_MAX_SEQ;
    }

    public String getRVS_NO() {
        return RVS_NO;
    }

    public void setRVS_NO(String RVS_NO) {
        this.RVS_NO = RVS_NO;
    }

    public String getRVS_NO_TYP() {
        return RVS_NO_TYP;
    }

    public void setRVS_NO_TYP(String RVS_NO_TYP) {
        this.RVS_NO_TYP = RVS_NO_TYP;
    }

    public String getRVS_STS() {
        return RVS_STS;
    }

    public void setRVS_STS(String RVS_STS) {
        this.RVS_STS = RVS_STS;
    }

    public String getTX_CD() {
        return TX_CD;
    }

    /**
     * toString is inherited from Object, so logging an instance prints the class name and a hash
     * code, not the field values.
     */
    public void setTX_CD(String TX_CD) {
        this.TX_CD = TX_CD;
    }
}
