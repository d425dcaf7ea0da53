/*
 * Stand-in for a billing SDK's payment gateway (the PAYMENT.GATEWAY rows of obravan.json; its ID is
 * the row's CONFIG.ID, default 1, its type the row's TYPE): not a real billing service and it
 * charges nothing. It is always available and answers every startPay with status 2 (not paid) on
 * the main thread; only a test's own answerNext(status) changes the next answer (queued in order,
 * shared by all stand-in gateways). It never answers "paid" by itself.
 */
package billing;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;
import com.obravan.payment.IPaymentCallback;
import com.obravan.payment.IPaymentGateway;
import com.obravan.payment.OrderInfo;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class StandInPaymentGateway implements IPaymentGateway {
    private static final String TAG = "ENJOY_PAY";
    private static final int STATUS_NOT_PAID = 2;

    /** Answers for the next startPay calls, one each, set by a test; none = not paid. */
    private static final Queue<Integer> sNextStatus = new ConcurrentLinkedQueue<>();

    private int mId = 1;
    private int mType = 2;
    private IPaymentCallback mCallback;

    /** Test hook: the next startPay not yet given an answer answers this status instead of 2 (not paid). */
    public static void answerNext(int status) {
        sNextStatus.add(status);
    }

    @Override
    public boolean isPaymentGatewayAvailable(JSONObject config) {
        return true;
    }

    @Override
    public void init(GameApplication app, GameActivity activity, int type, JSONObject config, IPaymentCallback cb) {
        mId = config.optInt("ID", 1);
        mType = type;
        mCallback = cb;
    }

    @Override
    public int getID() {
        return mId;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public int getPayConfirmMode() {
        return 0;
    }

    @Override
    public int checkPayCode(String payCode) {
        return 0;
    }

    @Override
    public void startPay(final OrderInfo order) {
        Integer next = sNextStatus.poll();
        final int status = next != null ? next : STATUS_NOT_PAID;
        Log.d(TAG, "StandIn Billing startPay => " + status + " : " + order);
        new Handler(Looper.getMainLooper()).post(() -> mCallback.onFinished(status, getID(), order));
    }

    @Override
    public void exit() {
    }

    @Override
    public void exitWithUI(IExitCallback callback) {
        callback.onExit(false);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {
    }
}
