/*
 * Carries twenty-one text values for one record through matching get and set methods, with no
 * logic between them. Each setter stores the reference it is given without trimming, parsing or
 * checking, and each getter hands back that same reference. Callers can therefore fill the object
 * in any order and read every value back unchanged. Amounts such as CUR_AC_BAL and OD_LMT stay
 * strings, so any arithmetic, rounding or comparison is left to the code that uses them.
 */
package com.brinofen.acmentity;

/**
 * 主账户余额 ACMTACBL
 */
public class HiAcblInfo {
    /**
     * No constructor is declared, so the implicit no-argument one leaves all twenty-one fields
     * null until their setters run.
     */
    private String AC_CITY;
    /**
     * Nine of these field names, AC_NO among them, also occur in HiInblInfo. The two classes share
     * no supertype, so copying between them takes one getter and one setter call per field.
     */
    private String AC_NO;
    private String AC_ORG;
    private String AC_PROV;
    private String AC_TYP;
    private String BAL_TAG;
    private String CAP_TYP;
    /**
     * CUR_AC_BAL and LAST_AC_BAL are independent strings: setting one never changes the other, so
     * any relation between them is kept by the caller.
     */
    private String CUR_AC_BAL;
    private String LAST_AC_BAL;
    private String LAST_UAVA_BAL;
    /**
     * Nothing here checks that MIN_BAL_LMT is below MAX_BAL_LMT or that either is numeric; a value
     * like "abc" is stored as is.
     */
    private String MAX_BAL_LMT;
    private String MIN_BAL_LMT;
    private String NOT_TX_AVA_BAL;
    private String OD_LMT;
    private String ORD_SEQ;
    private String TOT_OD_AMT;
    private String UAVA_BAL;
    private String UPD_DT;
    private String UPD_JRN;
    private String USR_CITY;
    private String USR_PROV;

    public String getAC_CITY() {
        return AC_CITY;
    }

    public void setAC_CITY(String AC_CITY) {
        this.AC_CITY = AC_CITY;
    }

    public String getAC_NO() {
        return AC_NO;
    }

    public void setAC_NO(String AC_NO) {
        this.AC_NO = AC_NO;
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

    /**
     * The string comes back exactly as stored. "100.50" and "100.5" therefore stay distinct and
     * are unequal under equals, although new BigDecimal values of the two give compareTo of zero.
     */
    public String getCUR_AC_BAL() {
        return CUR_AC_BAL;
    }

    /**
     * Passing null clears the value; an empty string is kept as an empty string, not turned into
     * null.
     */
    public void setCUR_AC_BAL(String CUR_AC_BAL) {
        this.CUR_AC_BAL = CUR_AC_BAL;
    }

    public String getLAST_AC_BAL() {
        return LAST_AC_BAL;
    }

    public void setLAST_AC_BAL(String LAST_AC_BAL) {
        this.LAST_AC_BAL = LAST_AC_BAL;
    }

    public String getLAST_UAVA_BAL() {
        return LAST_UAVA_BAL;
    }

    public void setLAST_UAVA_BAL(String LAST_UAVA_BAL) {
        this.LAST_UAVA_BAL = LAST_UAVA_BAL;
    }

    public String getMAX_BAL_LMT() {
        return MAX_BAL_LMT;
    }

    public void setMAX_BAL_LMT(String MAX_BAL_LMT) {
        this.MAX_BAL_LMT = MAX_BAL_LMT;
    }

    public String getMIN_BAL_LMT() {
        return MIN_BAL_LMT;
    }

    public void setMIN_BAL_LMT(String MIN_BAL_LMT) {
        this.MIN_BAL_LMT = MIN_BAL_LMT;
    }

    public String getNOT_TX_AVA_BAL() {
        return NOT_TX_AVA_BAL;
    }

    public void setNOT_TX_AVA_BAL(String NOT_TX_AVA_BAL) {
        this.NOT_TX_AVA_BAL = NOT_TX_AVA_BAL;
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

    public String getTOT_OD_AMT() {
        return TOT_OD_AMT;
    }

    public void setTOT_OD_AMT(String TOT_OD_AMT) {
        this.TOT_OD_AMT = TOT_OD_AMT;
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

    public String getUSR_PROV() {
        return USR_PROV;
    }

    /**
     * Like every setter here it returns void, so calls cannot be chained and each field needs its
     * own statement.
     */
    public void setUSR_PROV(String USR_PROV) {
        this.USR_PROV = USR_PROV;
    }
}
