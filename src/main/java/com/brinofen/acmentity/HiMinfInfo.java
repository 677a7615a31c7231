/*
 * Holds one URMTMINF row as five String fields with plain getters and setters; nothing is checked
 * or converted, so null and any text pass straight through.
 */
package com.brinofen.acmentity;

/**
 * 商户信息 URMTMINF
 */
public class HiMinfInfo {
    private String CRED_LVL;
    private String MERC_CITY;
    private String MERC_CITY_NM;
    private String MERC_PROV;
    /**
     * Stored as given; HiSbblInfo and HiSbcdInfo have a field of the same name and type, but
     * nothing here links a row of this class to theirs.
     */
    private String USR_NO;

    public String getCRED_LVL() {
        return CRED_LVL;
    }

    public void setCRED_LVL(String CRED_LVL) {
        this.CRED_LVL = CRED_LVL;
    }

    public String getMERC_CITY() {
        return MERC_CITY;
    }

    public void setMERC_CITY(String MERC_CITY) {
        this.MERC_CITY = MERC_CITY;
    }

    public String getMERC_CITY_NM() {
        return MERC_CITY_NM;
    }

    public void setMERC_CITY_NM(String MERC_CITY_NM) {
        this.MERC_CITY_NM = MERC_CITY_NM;
    }

    public String getMERC_PROV() {
        return MERC_PROV;
    }

    public void setMERC_PROV(String MERC_PROV) {
        this.MERC_PROV = MERC_PROV;
    }

    public String getUSR_NO() {
        return USR_NO;
    }

    public void setUSR_NO(String USR_NO) {
        this.USR_NO = USR_NO;
    }
}
