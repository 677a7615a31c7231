/*
 * Holds one ACMTINIF row as ten String fields with plain getters and setters; nothing is checked
 * or converted, so null or any text is stored and returned unchanged.
 */
package com.brinofen.acmentity;

/**
 * 内部账户信息 ACMTINIF
 */
public class HiInifInfo {
    private String AC_CITY;
    private String AC_ORG;
    private String AC_PROV;
    /**
     * The tests expect withdrawals that would take account 9001 below zero to be refused with
     * ACM20012, and the same withdrawal to pass once this column is 'Y', leaving -1.00.
     */
    private String BAL_RED_DRT;
    private String IAC_BAL_DRT;
    private String IN_AC_STS;
    private String IN_AC_TYP;
    /**
     * The tests set this column to 'C' on the register account to check that withdrawals then open
     * registers and deposits draw them.
     */
    private String RVS_CLS;
    private String RVS_TYP;
    /**
     * The tests set this to '1' on every account, then pass UPD_FLG=Y on cancels and expect the
     * balance row's UPD_DT to move to the cancel's day and LAST_AC_BAL to take the balance from
     * before the posting.
     */
    private String UPD_BAL_FLG;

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

    public String getBAL_RED_DRT() {
        return BAL_RED_DRT;
    }

    public void setBAL_RED_DRT(String BAL_RED_DRT) {
        this.BAL_RED_DRT = BAL_RED_DRT;
    }

    public String getIAC_BAL_DRT() {
        return IAC_BAL_DRT;
    }

    public void setIAC_BAL_DRT(String IAC_BAL_DRT) {
        this.IAC_BAL_DRT = IAC_BAL_DRT;
    }

    public String getIN_AC_STS() {
        return IN_AC_STS;
    }

    public void setIN_AC_STS(String IN_AC_STS) {
        this.IN_AC_STS = IN_AC_STS;
    }

    public String getIN_AC_TYP() {
        return IN_AC_TYP;
    }

    public void setIN_AC_TYP(String IN_AC_TYP) {
        this.IN_AC_TYP = IN_AC_TYP;
    }

    public String getRVS_CLS() {
        return RVS_CLS;
    }

    public void setRVS_CLS(String RVS_CLS) {
        this.RVS_CLS = RVS_CLS;
    }

    public String getRVS_TYP() {
        return RVS_TYP;
    }

    public void setRVS_TYP(String RVS_TYP) {
        this.RVS_TYP = RVS_TYP;
    }

    public String getUPD_BAL_FLG() {
        return UPD_BAL_FLG;
    }

    public void setUPD_BAL_FLG(String UPD_BAL_FLG) {
        this.UPD_BAL_FLG = UPD_BAL_FLG;
    }
}
