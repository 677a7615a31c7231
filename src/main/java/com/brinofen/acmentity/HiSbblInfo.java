/*
 * Holds one ACMTSBBL row as sixteen String fields with plain getters and setters. Amounts, dates
 * and sequence numbers are all text, so any sum or comparison needs parsing by the caller. No
 * setter rejects null or malformed values.
 */
package com.brinofen.acmentity;

/**
 * 钱包账户余额 ACMTSBBL
 */
public class HiSbblInfo {
    private String AC_CITY;
    private String AC_ORG;
    private String AC_PROV;
    /**
     * CheckBalanceTag compares a stored tag with a fresh digest of account number, capTyp and
     * balance. A tag here therefore only stays valid while it is rewritten together with the
     * balance it was made from; changing CUR_AC_BAL alone would make that check fail.
     */
    private String BAL_TAG;
    private String CAP_TYP;
    /**
     * Amounts are text. The tests read the same-named inner balance columns back in two-decimal
     * form such as "150.00", so string equality holds only when both sides use the same format.
     */
    private String CUR_AC_BAL;
    private String LAST_AC_BAL;
    private String OD_LMT;
    /**
     * Text, not a number. The same-named field starts at "0" in the balance rows built by
     * CreateInnerAccountBalance and CreateMainAccountBalance.
     */
    private String ORD_SEQ;
    private String SUB_AC;
    private String UAVA_BAL;
    /**
     * In the rows those two classes build, UPD_DT and UPD_JRN are copied from the GWA node's AC_DT
     * and JRN_NO.
     */
    private String UPD_DT;
    private String UPD_JRN;
    private String USR_CITY;
    private String USR_NO;
    private String USR_PROV;

    public String getAC_CITY() {
        return AC_CITY;
    }

    public void setAC_CITY(String AC_CITY) {
        this.AC_CITY = AC_CITY;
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

    public String getBAL_TAG() {
        return BAL_TAG;
    }

    public void setBAL_TAG(String BAL_TAG) {
        this.BAL_TAG = BAL_TAG;
    }

    public String getCAP_TYP() {
        return CAP_TYP;
    }

    public void setCAP_TYP(String CAP_TYP) {
        this.CAP_TYP = CAP_TYP;
    }

    public String getCUR_AC_BAL() {
        return CUR_AC_BAL;
    }

    public void setCUR_AC_BAL(String CUR_AC_BAL) {
        this.CUR_AC_BAL = CUR_AC_BAL;
    }

    public String getLAST_AC_BAL() {
        return LAST_AC_BAL;
    }

    public void setLAST_AC_BAL(String LAST_AC_BAL) {
        this.LAST_AC_BAL = LAST_AC_BAL;
    }

    public String getOD_LMT() {
        return OD_LMT;
    }

    public void setOD_LMT(String OD_LMT) {
        this.OD_LMT = OD_LMT;
    }

    public String getORD_SEQ() {
        return ORD_SEQ;
    }

    public void setORD_SEQ(String ORD_SEQ) {
        this.ORD_SEQ = ORD_SEQ;
    }

    public String getSUB_AC() {
        return SUB_AC;
    }

    public void setSUB_AC(String SUB_AC) {
        this.SUB_AC = SUB_AC;
    }

    public String getUAVA_BAL() {
        return UAVA_BAL;
    }

    public void setUAVA_BAL(String UAVA_BAL) {
        this.UAVA_BAL = UAVA_BAL;
    }

    public String getUPD_DT() {
        return UPD_DT;
    }

    public void setUPD_DT(String UPD_DT) {
        this.UPD_DT = UPD_DT;
    }

    public String getUPD_JRN() {
        return UPD_JRN;
    }

    public void setUPD_JRN(String UPD_JRN) {
        this.UPD_JRN = UPD_JRN;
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

    public void setUSR_PROV(String USR_PROV) {
        this.USR_PROV = USR_PROV;
    }
}
