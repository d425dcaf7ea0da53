/*
 * Plain holder for the IMSI, ICCID and IMEI strings of a SIM card, all null until set.
 */
package com.obravan.sdk.common.utils;

/**
 * SIM 卡信息
 */
public class SIMCard {
    private String IMSI;
    private String ICCID;
    private String IMEI;

    public String getIMSI() {
        return IMSI;
    }

    public void setIMSI(String IMSI) {
        this.IMSI = IMSI;
    }

    public String getICCID() {
        return ICCID;
    }

    public void setICCID(String ICCID) {
        this.ICCID = ICCID;
    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }
}
