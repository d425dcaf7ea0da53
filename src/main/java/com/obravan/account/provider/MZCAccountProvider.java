/*
 * Connects the game's account flow to the BWEP SDK. In the main process it starts the SDK when the
 * application is created. After SDK init, or after a successful login once the privacy agreement
 * is accepted, it records the attribution flag and session id from the SDK's login info.
 * startLogin waits until that session id is positive, stores the member id, user name and token,
 * and then triggers GameActivity.startValidate. doValidate sends those fields to Api.validate, and
 * onUserValidated reads the uid header from the response and may start a real-name check.
 */
package com.obravan.account.provider;

import android.content.Intent;
import android.util.Log;

import com.b.w.ep.BWEP;
import com.b.w.ep.EPConfig;
import com.b.w.ep.info.CustomLoginInfoGetter;
import com.b.w.ep.user.LoginCallback;
import com.obravan.account.AccountProvider;
import com.obravan.account.RealNameManager;
import com.obravan.app.App;
import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.net.Api;
import com.obravan.plugins.analytics.provider.MZCProvider;
import com.obravan.plugins.share.provider.UMengShareProvider;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.StrUtils;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.umeng.socialize.UMShareAPI;

import java.util.Map;

import org.json.JSONObject;

public class MZCAccountProvider extends AccountProvider {
    private static final String TAG = "ENJOY_GAME";

    /**
     * Set to true at the end of onApplicationCreate, including when SDK setup threw and was
     * logged.
     */
    public static boolean initialized = false;
    /**
     * Credentials that startLogin fills, doValidate sends and logout clears; they start empty, so
     * validating before any login sends empty strings.
     */
    private String mUserName = "", mMemberId= "", mPassword = "";
    private boolean mUserAttributed = false;
    /**
     * SDK session id, where 0 means none: the init callback and login success set it, login
     * failure resets it to 0, and startLogin waits while it is below 1.
     */
    private long mUserSid = 0;
    /**
     * Counts startLogin retries made while no session id is known; it goes back to 0 once a login
     * goes through or the retries run out.
     */
    private int mLoginRetryCount = 0;

    @Override
    public void onApplicationCreate(final GameApplication appContext) {
        super.onApplicationCreate(appContext);

        try {
            // Only the main process starts the SDK; other processes skip it but still reach
            // initialized = true.
            if (BaseUtils.isMainProcess(appContext)) {
                BWEP.initialize(appContext, new EPConfig.Builder()
                        .setHost(getConfig().optString("EP_HOST", "https://ep.example"))
                        .setIsDebug(App.IS_DEBUG_MODE)
                        .setChannel(BaseUtils.getCPID(appContext))
                        .setPrivacyOAID(true)
                        .build(), null, () -> {
                    // The info getter is refreshed before each static read of
                    // CustomLoginInfoGetter.
                    BWEP.getInfoGetter().loginInfoGetter();
                    mUserAttributed = CustomLoginInfoGetter.isAttributed();
                    BWEP.getInfoGetter().loginInfoGetter();
                    mUserSid = CustomLoginInfoGetter.getSId();
                    Log.d(TAG, "BWEP Initialized => " + mUserAttributed + " : " + mUserSid);
                });
            }
        } catch (Exception ex) {
            Log.e(TAG, "BWEP Account Config Error", ex);
        }

        initialized = true;
    }

    @Override
    public void onActivityResult(final GameActivity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int onUserAgreeProtocol(final GameActivity activity, String referName) {
        try {
            // Runs only after the user accepts the protocol: the device identifier is registered
            // first, then the SDK is told of the agreement and logs in.
            DeviceIdentifier.register(GameApplication.getInstance());
            BWEP.onAgreePrivacyAgreement(new LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    BWEP.getInfoGetter().loginInfoGetter();
                    mUserAttributed = CustomLoginInfoGetter.isAttributed();
                    BWEP.getInfoGetter().loginInfoGetter();
                    mUserSid = CustomLoginInfoGetter.getSId();
                    Log.d(TAG, "BWEP onLoginSuccess => " + mUserAttributed + " : " + mUserSid);
                }

                @Override
                public void onLoginFailed() {
                    Log.e(TAG, "BWEP onLoginFailed.");
                    // Clearing the sid makes later startLogin calls retry and then report failure
                    // code 3.
                    mUserSid = 0;
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "BWEP Account onUserAgreeProtocol error.", ex);
        }

        // Returns 1 whether or not the SDK calls above threw.
        return 1;
    }

    @Override
    public void doValidate(final GameActivity activity) {
        // Sends the credentials stored by startLogin; the sid goes as a string, which is "0" when
        // no session was obtained.
        Api.validate(activity.getApplicationContext(), this, new BaseGame.MyApiRequestListener(),
                mUserName, mMemberId, mPassword, UMengShareProvider.WX_APP_ID, 1, String.valueOf(mUserSid)
        );
    }

    @Override
    public int onUserValidated(final GameActivity activity, boolean success, int responseCode, Map<String, Object> headers) {
        Log.d(TAG, "BWEP Account onUserValidated => " + success);
        if(!success) {
            return 0;
        }

        if (null != headers) {
            String userId = (String) headers.get("uid");
            // Only a uid that StrUtils.getInt parses to a positive number counts as validated;
            // otherwise the method falls through to return 0.
            int intUserId = StrUtils.getInt(userId);

            if (intUserId > 0) {
                Log.d(TAG, "BWEP Account onUserValidated Uid: " + userId);

                // 需要实名认证
                BWEP.getInfoGetter().loginInfoGetter();
                // The real-name flow runs only when the SDK reports both attributed and danger; a
                // binding status of 0 ends it, and any other status starts auth for this uid with
                // false.
                if (CustomLoginInfoGetter.isAttributed() && CustomLoginInfoGetter.isDanger()) {
                    new RealNameManager().checkRealNameBindingStatus(intUserId, (status, loginName, loginId) -> {
                        if (0 == status) {
                            return;
                        }
                        new RealNameManager().startRealNameAuth(intUserId, false);
                    });
                }
                return 1;
            }
        }

        return 0;
    }

    @Override
    public void startLogin(final GameActivity activity, String uid, String userName, String token, int loginType) {
        Log.d(TAG, "BWEP Account User Start Login [" + mLoginRetryCount + "] : " +
                uid + " / " + userName + " / " + loginType);

        // Example: sid 0 on the first call moves the count to 1 and retries in 300 ms. On the
        // fourth call the count is already 3, so it resets to 0 and reports loginCallback(3).
        if (mUserSid < 1) {
            if (mLoginRetryCount < 3) {
                ++mLoginRetryCount;
                App.runOnUiThread(() -> startLogin(activity, uid, userName, token, loginType), 300);
            } else {
                mLoginRetryCount = 0;
                GameActivity.loginCallback(3);
            }
            return;
        }

        int intUid = StrUtils.getInt(uid);
        // Example: uid "12345" gives member id "12345", while uid "500" is not above 10000 and
        // gives "".
        mMemberId = intUid > 10000 ? String.valueOf(intUid) : "";
        mUserName = (null == userName) ? "" : userName.trim();
        mPassword = (null == token) ? "" : token.trim();
        // The fields are set before validation starts so doValidate sends the current user.
        GameActivity.startValidate(); // 让游戏执行验证过程
        mLoginRetryCount = 0;
    }

    @Override
    public String queryUserBindStatus(final GameActivity activity, String flag) {
        JSONObject jsonInfo = UMengShareProvider.loadUserBindInfo();
        // WeChat counts as bound only when sdkuid is non-empty and user_platform is "102"; null
        // bind info gives 0.
        boolean isWeixinBind = jsonInfo != null && StrUtils.isNotEmpty(jsonInfo.optString("sdkuid"))
                && "102".equals(jsonInfo.optString("user_platform"));

        JSONObject jsonData = new JSONObject();

        try {
            // If put throws, the error is logged and "{}" is returned.
            jsonData.put("weixin", isWeixinBind ? 1 : 0);
        } catch (Exception ex) {
            Log.e(TAG, "BWEP Account queryUserBindStatus error => " + flag, ex);
        }

        return jsonData.toString();
    }

    @Override
    public int logout(final GameActivity activity, String flag) {
        // Only the credentials are cleared; mUserSid stays, so a later startLogin does not wait
        // for the SDK again.
        mMemberId = mUserName = mPassword = "";
        return 1;
    }

    @Override
    public int getId() {
        return 98;
    }

    /**
     * 上报事件
     */
    @Override
    public int reportEvent(GameActivity activity, int type, int event, JSONObject data) {
        // The event code is passed as a string with its data; type is not used.
        return MZCProvider.reportEvent(String.valueOf(event), data);
    }
}
