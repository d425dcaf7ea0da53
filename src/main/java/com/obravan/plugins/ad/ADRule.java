package com.obravan.plugins.ad;

import org.json.JSONObject;

/**
 * One smart-dispatch rule of an ad type: provider id ("p"), cap on shown count ("c") and election
 * weight ("w").
 */
public class ADRule {
    private final int providerId;
    private final int count;
    private final int weight;

    /**
     * Missing keys read as 0, so a rule without "c" or "w" gets a zero cap or zero weight.
     */
    ADRule(JSONObject json) {
        providerId = json.optInt("p");
        count = json.optInt("c");
        weight = json.optInt("w");
    }

    public int getProviderId() {
        return providerId;
    }

    public int getCount() {
        return count;
    }

    public int getWeight() {
        return weight;
    }
}
