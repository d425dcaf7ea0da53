package com.anythink.core.api;

import java.util.Map;

/**
 * Stand-in for the TopOn SDK's ATAdInfo: not the real SDK; plain values given at construction.
 */
public class ATAdInfo {
    private final String topOnPlacementId;
    private final String networkPlacementId;
    private final int networkFirmId;
    private final double ecpm;
    private final String currency;
    private final String ecpmPrecision;
    private final Map<String, Object> extInfoMap;

    public ATAdInfo(String topOnPlacementId, String networkPlacementId, int networkFirmId, double ecpm,
                    String currency, String ecpmPrecision, Map<String, Object> extInfoMap) {
        this.topOnPlacementId = topOnPlacementId;
        this.networkPlacementId = networkPlacementId;
        this.networkFirmId = networkFirmId;
        this.ecpm = ecpm;
        this.currency = currency;
        this.ecpmPrecision = ecpmPrecision;
        this.extInfoMap = extInfoMap;
    }

    public String getTopOnPlacementId() {
        return topOnPlacementId;
    }

    public String getNetworkPlacementId() {
        return networkPlacementId;
    }

    public int getNetworkFirmId() {
        return networkFirmId;
    }

    public double getEcpm() {
        return ecpm;
    }

    public String getCurrency() {
        return currency;
    }

    public String getEcpmPrecision() {
        return ecpmPrecision;
    }

    public Map<String, Object> getExtInfoMap() {
        return extInfoMap;
    }

    @Override
    public String toString() {
        return "ATAdInfo{placement=" + topOnPlacementId + ", network=" + networkFirmId + "/" + networkPlacementId
                + ", ecpm=" + ecpm + " " + currency + " (" + ecpmPrecision + ")}";
    }
}
