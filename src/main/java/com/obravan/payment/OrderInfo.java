package com.obravan.payment;

import com.obravan.web.GameWebView;
import com.obravan.web.jsbridge.JSCallbackHandler;

/**
 * One order on its way through the payment gateways; web orders also carry the page's callback
 * and view so the result can go back to that page.
 */
public class OrderInfo {
    public boolean isFastPay;
    /** Orders whose id starts with "0" or "CHIP" need no logged-in user. */
    public boolean isSinglePlayerOrder;
    public boolean isWebOrder;

    public String orderId;
    public String uidStr;
    public String sdkUID;
    public String unameStr;
    public String itemName;
    public String itemId;
    public String token;
    public String subGameId;
    public String ext;

    /**
     * PaymentLogger reports this amount as CNY.
     */
    public double payAmount;
    /** Gateway asked for by the game; 0 or less lets PaymentManager choose. */
    public int gwId;

    public JSCallbackHandler webPaymentCallback;
    public GameWebView webView;

    public OrderInfo() {
    }

    @Override
    public String toString() {
        // The token, web callback and view are left out, so logging an order does not print them.
        return "OrderInfo{orderId=" + orderId + ", itemId=" + itemId + ", itemName=" + itemName
                + ", payAmount=" + payAmount + ", uid=" + uidStr + ", uname=" + unameStr
                + ", sdkUID=" + sdkUID + ", gwId=" + gwId + ", isFastPay=" + isFastPay
                + ", isSinglePlayerOrder=" + isSinglePlayerOrder + ", isWebOrder=" + isWebOrder
                + ", subGameId=" + subGameId + ", ext=" + ext + "}";
    }
}
