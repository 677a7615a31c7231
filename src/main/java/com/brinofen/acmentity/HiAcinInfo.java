/*
 * Holds ten string fields for one record, each reached only through its own get and set method. No
 * other code runs in the class, so values leave exactly as they arrived.
 */
package com.brinofen.acmentity;

/**
 * 主账户信息 ACMTACIN
 */
public class HiAcinInfo {
    /**
     * AC_NO is a field of HiAcblInfo, HiAcinInfo, HiCddtInfo, HiHoldInfo, HiInblInfo, HiIncnInfo
     * and HiIndtInfo alike. It is the one field name all of them share.
     */
    private String AC_NO;
    private String AC_STS;
    private String AC_TYP;
    /**
     * LAST_HLD_JRN and LAST_HLD_NO are set separately, so nothing keeps them in step; setting one
     * leaves the other at its earlier value or null.
     */
    private String LAST_HLD_JRN;
    private String LAST_HLD_NO;
    private String UPD_JRN;
    private String USR_CITY;
    private String USR_CITY_NM;
    private String USR_NO;
    private String USR_PROV;

    public String getAC_NO() {
        return AC_NO;
    }

    public void setAC_NO(String AC_NO) {
        this.AC_NO = AC_NO;
    }

    public String getAC_STS() {
        return AC_STS;
    }

    public void setAC_STS(String AC_STS) {
        this.AC_STS = AC_STS;
    }

    public String getAC_TYP() {
        return AC_TYP;
    }

    public void setAC_TYP(String AC_TYP) {
        this.AC_TYP = AC_TYP;
    }

    public String getLAST_HLD_JRN() {
        return LAST_HLD_JRN;
    }

    public void setLAST_HLD_JRN(String LAST_HLD_JRN) {
        this.LAST_HLD_JRN = LAST_HLD_JRN;
    }

    public String getLAST_HLD_NO() {
        return LAST_HLD_NO;
    }

    public void setLAST_HLD_NO(String LAST_HLD_NO) {
        this.LAST_HLD_NO = LAST_HLD_NO;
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

    /**
     * equals and hashCode are inherited from Object, so two instances filled with the same ten
     * values are still unequal.
     */
    public void setUSR_PROV(String USR_PROV) {
        this.USR_PROV = USR_PROV;
    }
}
