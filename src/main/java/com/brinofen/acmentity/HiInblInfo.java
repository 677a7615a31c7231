/*
 * Holds thirteen string fields for one record via plain getters and setters. Nine of its field
 * names, such as AC_NO, CUR_AC_BAL and UAVA_BAL, also appear in HiAcblInfo; CR_BAL, DR_BAL,
 * LAST_CR_BAL and LAST_DR_BAL appear only here. The class has no logic, so no setter touches any
 * field but its own.
 */
package com.brinofen.acmentity;

/**
 * 内部账户余额 ACMTINBL
 */
public class HiInblInfo {
    private String AC_NO;
    private String BAL_TAG;
    private String CAP_TYP;
    /**
     * CR_BAL and DR_BAL are never netted into CUR_AC_BAL by this class. Setting them to "50" and
     * "20" leaves CUR_AC_BAL unchanged.
     */
    private String CR_BAL;
    private String CUR_AC_BAL;
    private String DR_BAL;
    /**
     * LAST_AC_BAL, LAST_CR_BAL and LAST_DR_BAL are not copied from the current values by any
     * setter; each needs its own set call.
     */
    private String LAST_AC_BAL;
    private String LAST_CR_BAL;
    private String LAST_DR_BAL;
    private String ORD_SEQ;
    private String UAVA_BAL;
    private String UPD_DT;
    private String UPD_JRN;

    public String getAC_NO() {
        return AC_NO;
    }

    public void setAC_NO(String AC_NO) {
        this.AC_NO = AC_NO;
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

    public String getCR_BAL() {
        return CR_BAL;
    }

    public void setCR_BAL(String CR_BAL) {
        this.CR_BAL = CR_BAL;
    }

    public String getCUR_AC_BAL() {
        return CUR_AC_BAL;
    }

    public void setCUR_AC_BAL(String CUR_AC_BAL) {
        this.CUR_AC_BAL = CUR_AC_BAL;
    }

    public String getDR_BAL() {
        return DR_BAL;
    }

    public void setDR_BAL(String DR_BAL) {
        this.DR_BAL = DR_BAL;
    }

    public String getLAST_AC_BAL() {
        return LAST_AC_BAL;
    }

    public void setLAST_AC_BAL(String LAST_AC_BAL) {
        this.LAST_AC_BAL = LAST_AC_BAL;
    }

    public String getLAST_CR_BAL() {
        return LAST_CR_BAL;
    }

    public void setLAST_CR_BAL(String LAST_CR_BAL) {
        this.LAST_CR_BAL = LAST_CR_BAL;
    }

    public String getLAST_DR_BAL() {
        return LAST_DR_BAL;
    }

    public void setLAST_DR_BAL(String LAST_DR_BAL) {
        this.LAST_DR_BAL = LAST_DR_BAL;
    }

    public String getORD_SEQ() {
        return ORD_SEQ;
    }

    public void setORD_SEQ(String ORD_SEQ) {
        this.ORD_SEQ = ORD_SEQ;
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

    /**
     * The class does not implement Serializable, so writing an instance with ObjectOutputStream
     * throws NotSerializableException.
     */
    public void setUPD_JRN(String UPD_JRN) {
        this.UPD_JRN = UPD_JRN;
    }
}
