/*
 * Runs one API request as a Runnable: it posts the parameters as JSON to the URL for the action,
 * reads the "rc" code and has ApiResponseFactory build the result map. onError and onSuccess pass
 * the outcome to the listener with the same action code, unless there is no listener or the
 * context is a finishing Activity. Callbacks run on whatever thread runs run().
 */
package com.obravan.net;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.sdk.common.net.ApiRequestListener;
import com.obravan.sdk.common.net.HttpUtils;

import java.util.Map;

import org.json.JSONObject;

public class ApiAsyncTask implements Runnable {

    private static final String TAG = "ENJOY_GAME";

    /**
     * Result codes that come from the server as "rc"; NETWORK_ERROR (600) and BUSINESS_ERROR (610)
     * are produced locally by this class.
     */
    public static final int RESULT_ERR_APP_KEY = 101; 

    public static final int RESULT_ERR_DECODE = 102;
    
    public static final int RESULT_ERR_ACCESS_TOKEN = 104;

    public static final int RESULT_INVALID_ACCESS_TOKEN = 105;
    
    public static final int RESULT_USER_NOT_EXIST = 106; 

    public static final int RESULT_ERR_PWD = 107;

    public static final int RESULT_ERR_NAME = 108; 

    public static final int RESULT_INVALID_NAME = 109; 
    
    public static final int RESULT_ERR_EMAIL = 110;

    public static final int RESULT_INVALID_EMAIL = 111;
    
    public static final int RESULT_CANNOT_MODIFY = 125;
    
    public static final int RESULT_INVALID_PWD = 112;
    
    public static final int RESULT_INVALID_REFRESH_TOKEN = 128;
    
    public static final int RESULT_OK = 100;

    public static final int RESULT_HTTP_OK = 200;

    public static final int NETWORK_ERROR = 600;

    public static final int BUSINESS_ERROR = 610;


    private final Context mContext;

    private final int mRequestAction;

    private final ApiRequestListener mHandler;

    private final Map<String, Object> mParameter;

    /**
     * The map is stored as given, so changes the caller makes to it before run() would show in the
     * request.
     */
    ApiAsyncTask(
            Context context,
            int requestAction,
            ApiRequestListener handler,
            Map<String, Object> params) {

        mContext = context;
        mRequestAction = requestAction;
        mHandler = handler;
        mParameter = params;
    }

    @Override
    public void run() {
        try {
            // The action picks the URL, and the two timeout values go straight to HttpUtils.
            String result = HttpUtils.doPost(Hosts.getApiUrls(mRequestAction), 3000, 5000,
                    ApiRequestFactory.getRequestParams(mParameter));

            // A null result means no response at all, and it is reported like a connection
            // failure.
            if (null == result) {
                //服务不可用，连接不上或不访问
                onError(NETWORK_ERROR);
                return;
            }

            final JSONObject json = new JSONObject(result);

            // A response without an integer "rc" throws JSONException, which the catch below
            // reports as NETWORK_ERROR.
            int returnedCode = json.getInt("rc");
            
            // Code 155 never reaches the listener: debug builds log and show a toast, and other
            // builds end the process.
            if (returnedCode == 155) {
            	if (App.IS_DEBUG_MODE){
            		Log.w(TAG, "High Risk Detected, exit.");
            		App.showToast("检测到设备风险", true);
            	}else{
            		Log.e(TAG, "Unexpected Error!");
            		App.exitProcess();
            	}
            	return;
            }
            
            // Any other server code is passed on unchanged, e.g. 107 reaches the listener as 107.
            if (returnedCode != RESULT_OK) {
            	onError(returnedCode); 
                return;                 
            }
            
            // A null map from the parser counts as a business error, not a network error.
            Map<String, Object> response = ApiResponseFactory.getResponse(mRequestAction, json);
            if (null == response) {
                //返回消息错误
                onError(BUSINESS_ERROR);
                return;
            }
            onSuccess(response);
        }
        catch (Exception e) {
            // Every exception in the request, parsing or handling becomes NETWORK_ERROR, so the
            // listener cannot tell a timeout apart from bad JSON.
            Log.e(TAG, "ApiAsyncTask Error => " + e, e);
            onError(NETWORK_ERROR);
            return;
        }
    }

    /**
     * Only Activity contexts are checked; any other context always gets the callback.
     */
    protected void onError(int errorCode) {
        if (null == mHandler) {
            return;
        }
        if(mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            if(activity.isFinishing())
                return;
        }
        mHandler.onError(mRequestAction, errorCode);
    }

    protected void onSuccess(Map<String, Object> response) {
        if (null == mHandler) {
            return;
        }
        if(mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            if(activity.isFinishing())
                return;
        }

        // The parsed map is checked again: an rc of 100 or 200 counts as success, any other rc is
        // reported as an error with that code, and a map without rc becomes BUSINESS_ERROR.
        if(response.containsKey("rc")) {
            int responseCode = (Integer) response.get("rc");
            if (responseCode == RESULT_OK || responseCode == RESULT_HTTP_OK) {
                // A listener that throws here gets no error callback for the same request.
                try {
                    mHandler.onSuccess(mRequestAction, response);
                } catch (Exception e) {
                    Log.e(TAG, "ApiAsyncTask Listener Error => " + e, e);
                }
            } else {
                mHandler.onError(mRequestAction, responseCode);
            }
        } else {
            mHandler.onError(mRequestAction, BUSINESS_ERROR);
        }
    }
}
