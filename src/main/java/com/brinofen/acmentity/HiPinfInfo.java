/*
 * Holds the single String field of a URMTPINF row with a plain getter and setter, and no checks.
 */
package com.brinofen.acmentity;

/**
 * 用户信息 URMTPINF
 */
public class HiPinfInfo {
    private String USR_CITY_NM;

    public String getUSR_CITY_NM() {
        return USR_CITY_NM;
    }

    public void setUSR_CITY_NM(String USR_CITY_NM) {
        this.USR_CITY_NM = USR_CITY_NM;
    }
}
