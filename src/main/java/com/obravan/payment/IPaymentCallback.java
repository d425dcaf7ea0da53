package com.obravan.payment;

/**
 * Result of one payment. Status: 1/5 paid, 2 not paid, 3 failed (PaymentManager tries the next
 * gateway), 4 login expired, -3 error.
 */
public interface IPaymentCallback {
    /**
     * gatewayId is the answering gateway's getID().
     */
    void onFinished(int status, int gatewayId, OrderInfo order);
}
