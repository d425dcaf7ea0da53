/*
 * Builds the request parameters for login validation and for order creation, and hands each map to
 * an ApiAsyncTask queued through App.execute, so every public method returns before any network
 * work starts. validate gathers the user credentials, the version numbers, channel-specific
 * credentials taken from valIds, device data and the latest known location. getOrder and
 * getAliPayOrder start from generateDefaultParams and add the order fields. The only mutable state
 * is the game version stored by setGameVersion and read by validate. The action code given to the
 * task picks the URL and the response parser, and the listener receives that same code back.
 */
package com.obravan.net;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.account.IAccountProvider;
import com.obravan.app.App;
import com.obravan.sdk.common.net.ApiRequestListener;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOInfo;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.PrefUtil;
import com.obravan.sdk.common.utils.StrUtils;
import com.obravan.sdk.common.utils.UUIDUtils;

import java.util.HashMap;
import java.util.Map;

public class Api {
    
    private static final String TAG = "ENJOY_GAME";

    
    public static final String TIMESTAMP = "t_at";

    public static final String SIGN = "s";

    public static final String ORDER_ID = "oid";

    public static final String PAYMENT_ID = "pi";

    /**
     * Uses the same wire key as PAY_NAME, and MONEY shares its key with PAY_MONEY, so writing both
     * keys of a pair into one map keeps only the last value.
     */
    public static final String PAYMENT_NAME = "pn";


    public static final String PAY_NAME = "pn";

    public static final String PAY_DESC = "pd";

    public static final String MONEY = "p";

    public static final String PAY_MONEY = "p";

    public static final String OS = "os";

    public static final String OSV = "osv";
    
    /**
     * Wire keys for validate and the shared device fields; ApiRequestFactory sends each key
     * exactly as written here.
     */
    static final String UUID = "uuid";
    
    static final String UID = "t_uid";

    static final String USER_NAME = "t_u";

    static final String USER_PASSWORD = "t_p";

    static final String SDK_VERSION = "t_version";

    static final String VALIDATE_MODE = "t_m";

    static final String CPID = "pid";

    static final String CPID_PAY = "cpid";

    static final String DID = "did";

    public static final String IP = "ip";

    public static final String CLIENT_ID = "cid";
    
    private static final String LOCATION_TYPE = "l_t";
    
    private static final String LOCATION_CITYCODE = "l_cc";

    private static final String LOCATION_LATITUDE = "l_la";

    private static final String LOCATION_LONGITUDE = "l_lo";

    private static final String LOCATION_CITY = "l_cn";

    private static final String LOCATION_PROVINCE = "l_pn";

    private static final String LOCATION_ADDRESS = "l_addr";

    static final String MOBILE_BRAND = "mb";

    static final String MOBILE_MODELS = "mm";

    static final String CLIENT_VERSION = "v_c";

    static final String GAME_VERSION = "v_g";

    static final String OTA_VERSION = "v_o";

    static final String RENAME = "re";

    static final String AUTH_CODE = "t_code";

    static final String THIRD_UID = "t_tuid";

    static final String THIRD_CHANNEL = "t_ch";


    static final String TEST_MODE = "testmode";

    /**
     * "at" carries the token on order requests, while login validation sends its channel token
     * under ACCESS_TOKEN ("t_token").
     */
    static final String PAY_ACCESS_TOKEN = "at";

    static final String ACCESS_TOKEN = "t_token";

    static final String OPPO_TOKEN = "access_token";

    static final String OPPO_TOKEN_SECRET = "token_secret";

    static final String TYPE = "t_from";

    static final String TIME_STAMP = "t_ts";
    
    static final String APPID = "t_appId";
    
    /**
     * Action codes run from 0 to 29 with no gaps, even though 9 to 11 are declared out of order;
     * ApiAsyncTask passes the code to Hosts.getApiUrls and ApiResponseFactory.getResponse, and
     * hands it back to the listener.
     */
    public static final int ACTION_VALIDATE = 0;

    public static final int ACTION_GET_MMY_ORDER = 1;

    public static final int ACTION_GET_OPPO_ORDER = 2;

    public static final int ACTION_GET_SKY_ORDER = 3;

    public static final int ACTION_GET_POP_ORDER = 4;

    public static final int ACTION_GET_PADA_ORDER = 5;

    public static final int ACTION_GET_ELU_ORDER = 6;

    public static final int ACTION_GET_LS_ORDER = 7;

    public static final int ACTION_GET_MM_ORDER = 8;
    

    public static final int ACTION_GET_DDMM_ORDER = 11;

    public static final int ACTION_GET_DDYDJD_ORDER = 10;

    public static final int ACTION_GET_WIYUN_ORDER = 9;
    

    public static final int ACTION_GET_DDDXAYX_ORDER = 12;

    public static final int ACTION_GET_ALIPAY_ORDER = 13;
    

    public static final int ACTION_GET_UPAY_ORDER = 14;
    

    public static final int ACTION_GET_AIWANQQ_ORDER = 15;
    
    public static final int ACTION_GET_CARRIER_ORDER = 16;
    
    public static final int ACTION_GET_360_ORDER = 17;
    
    public static final int ACTION_GET_TUYOO_ORDER = 18;
    
    public static final int ACTION_GET_SOHU_ORDER = 19;
    
    public static final int ACTION_GET_JINLI_ORDER = 20;
    
    public static final int ACTION_GET_BAIDU_ORDER = 21;
    
    public static final int ACTION_GET_VIVO_ORDER = 22;
    
    public static final int ACTION_GET_NUBIA_ORDER = 23;
    
    public static final int ACTION_GET_QQ_ORDER = 24;
    
    public static final int ACTION_GET_IPAYNOW_ORDER = 25;
    
    public static final int ACTION_GET_UC_ORDER = 26;
    
    public static final int ACTION_GET_VIVO_ORDER_V2 = 27;
    
    public static final int ACTION_GET_TTVOICE_ORDER = 28;
    
    public static final int ACTION_GET_MM_ORDER_V2 = 29;
    
    /**
     * Zero means no game version was set, and validate then sends the app version code instead.
     */
    private static int _GAMEVERSION = 0;
    /**
     * Any value of zero or below brings back the fallback to the app version code; validate reads
     * the field each time it is called.
     */
    public static void setGameVersion(int version) {
    	_GAMEVERSION = version;
    }
    /**
     * Sends the login validation request. The number and order of valIds entries depend on the
     * account provider id, and too few entries throws ArrayIndexOutOfBoundsException on the
     * calling thread before any request is queued. A valMode of 999 skips provider entirely, so
     * provider may be null in that case.
     */
    public static void validate(Context context, IAccountProvider provider, ApiRequestListener handler, String username, String uid, String password, String appid, int valMode, String... valIds) {
        // Values may be of any type, because ApiRequestFactory later turns each one into a string
        // and drops nulls, so a null username or password simply leaves that key out of the
        // request.
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put(USER_NAME, username);
        param.put(UID, uid);
        param.put(USER_PASSWORD, password);
        param.put(APPID, appid);
        // Sent as text, e.g. a valMode of 999 becomes "999".
        param.put(VALIDATE_MODE, valMode + "");

        if (App.IS_DEBUG_MODE) {
            param.put("rmf", "1");
        }

        // Worked example: with version code 42 and no game version set, v_g and v_c are both "42";
        // after setGameVersion(7), v_g becomes "7" while v_c stays "42".
        final String versionCode = String.valueOf(BaseUtils.getVersionCode(context));
        param.put(GAME_VERSION, _GAMEVERSION > 0 ? String.valueOf(_GAMEVERSION) : versionCode);
        param.put(CLIENT_VERSION, versionCode);
        param.put(OTA_VERSION, String.valueOf(BaseUtils.getOTAVersion(context)));
        // Takes the language from the device-wide system configuration, not from the given
        // context's resources.
        param.put("lang", Resources.getSystem().getConfiguration().locale.getLanguage());
        
        // With valMode 999 the id stays 999, no case below matches it, no valIds entry is read,
        // and t_from is sent as 999.
        int id = 999;
        if (valMode != 999) {
        	id = provider.getId();
        }
        // Channel-specific credentials; unknown ids send only the common parameters
        switch(id){
        case 1:
            param.put(ACCESS_TOKEN, valIds[0]);
            break;
        case 2:
        	param.put(OPPO_TOKEN, valIds[0]);
        	param.put(OPPO_TOKEN_SECRET, valIds[1]);
        	param.put(SDK_VERSION, valIds[2]);
        	break;
        case 36:
        case 30:
        case 39:
        case 67:
        	param.put(ACCESS_TOKEN, valIds[0]);
        	break;
        case 86:
        	param.put(THIRD_UID, valIds[0]);
        	param.put(TIME_STAMP, valIds[1]);
        	param.put("t_sign", valIds[2]);
        	break;
        case 31:
            param.put(THIRD_UID, valIds[0]);
            param.put(ACCESS_TOKEN, valIds[1]);
            param.put("pf", valIds[2]);
            break;
        // The number of entries selects the layout: 4 sends a signed uid, timestamp and vmode; 6
        // sends ids, a token, a name and hms_ver; any other count sends only valIds[0], so an
        // empty array throws here.
        case 28:
            if (valIds.length == 4) {
                param.put(THIRD_UID, valIds[0]);
                param.put(TIME_STAMP, valIds[1]);
                param.put("game_auth_sign", valIds[2]);
                param.put("vmode", valIds[3]);
            } else if (valIds.length == 6) {
                param.put(THIRD_UID, valIds[0]);
                param.put("t_openid", valIds[1]);
                param.put("t_unionid", valIds[2]);
                param.put(ACCESS_TOKEN, valIds[3]);
                param.put("t_dname", valIds[4]);
                param.put("hms_ver", valIds[5]);
            } else {
                param.put(ACCESS_TOKEN, valIds[0]);
            }
            break;
		case 73:
			param.put(ACCESS_TOKEN, valIds[0]);
            param.put(THIRD_UID, valIds[1]);
            // valIds[2] must exist even when test mode is off, and only the exact string "1" turns
            // test mode on.
            if ("1".equals(valIds[2])) {
                param.put(TEST_MODE, "1");   // 测试模式
            }
			break;
		case 75:
			param.put(AUTH_CODE, valIds[0]);
            param.put(THIRD_UID, valIds[1]);
			break;
		case 72:
		case 71:
		case 79:
		case 38:
		case 41:
		case 42:
		case 54:
		case 55:
		case 65:
		case 69:
		case 70:
		case 82:
			param.put(ACCESS_TOKEN, valIds[0]);
            param.put(THIRD_UID, valIds[1]);
			break;
		// Same two-entry layout as the group above: a token, then a third-party uid.
		case 35:
		case 63:
		case 68:
		case 59:
		case 27:
		case 29:
			param.put(ACCESS_TOKEN, valIds[0]);
            param.put(THIRD_UID, valIds[1]);
			break;
		case 52:
			param.put(THIRD_UID, valIds[0]);
			param.put("htc_account", valIds[1]);
			param.put("htc_account_sign", valIds[2]);
			break;
		case 64:
			param.put(ACCESS_TOKEN, valIds[0]);
			param.put(THIRD_UID, valIds[1]);
			param.put("pp_uname", valIds[2]);
			param.put("pp_ext", valIds[3]);
			param.put("pp_plat", valIds[4]);
			param.put("pp_subplat", valIds[5]);
			break;
		case 53:
		case 74:
            param.put(AUTH_CODE, valIds[0]);
            break;
		case 61:
			param.put(ACCESS_TOKEN, valIds[0]);
            param.put(THIRD_UID, valIds[1]);
            // The third entry is optional here, so two entries are enough, and an empty channel is
            // not sent.
            if (valIds.length > 2 && !TextUtils.isEmpty(valIds[2])) {
            	param.put(THIRD_CHANNEL, valIds[2]);
            }
			break;
		case 44:
		case 45:
		case 93:
			param.put(ACCESS_TOKEN, valIds[0]);
            param.put(THIRD_UID, valIds[1]);
			break;
		case 46:
			param.put(ACCESS_TOKEN, valIds[0]);
            param.put(THIRD_UID, valIds[1]);
            param.put("KY_CHANNEL", valIds[2]);
			break;
		case 47:
			param.put(ACCESS_TOKEN, valIds[0]);
            param.put(THIRD_UID, valIds[1]);
            param.put("QCHANNEL", valIds[2]);
			break;
		case 80:
			param.put(ACCESS_TOKEN, valIds[0]);
            param.put(THIRD_UID, valIds[1]);
            param.put("t_cuid", valIds[2]);
            param.put("t_cid", valIds[3]);
			break;
		case 92:
			param.put(ACCESS_TOKEN, valIds[0]);
            param.put(THIRD_UID, valIds[1]);
            param.put("pkn", valIds[2]);
            param.put("mode", valIds[3]);
            param.put("chid", valIds[4]);
			break;
		case 76:
			param.put(AUTH_CODE, valIds[0]);
			param.put("t_mode",valIds[1]);
			break;
		case 62:
			param.put(ACCESS_TOKEN, valIds[0]);
			param.put("device_id", valIds[1]);
			param.put("request_url", valIds[2]);
			break;
		case 66:
			param.put(ACCESS_TOKEN, valIds[0]);
			param.put(THIRD_UID, valIds[1]);
			param.put("t_lts", valIds[2]);
			break;
		case 85:
			param.put(THIRD_UID, valIds[0]);
			param.put(ACCESS_TOKEN, valIds[1]);
			param.put("t_tuname", valIds[2]);
			break;
		case 78:
		case 87:
		case 88:
		case 89:
		case 90:
		case 94:
		case 95:
		case 96:
		case 98:
			param.put(THIRD_UID, valIds[0]);
			break;
		case 77:
			param.put("t_platform", valIds[0]);
			param.put(ACCESS_TOKEN, valIds[1]);
			break;
		case 83:
		case 84:
			param.put(THIRD_UID, valIds[0]);
            param.put(ACCESS_TOKEN, valIds[1]);
            break;
		case 81:
		case 97:
			param.put("t_up", valIds[0]);
			param.put("t_openid", valIds[1]);
			param.put("t_unionid", valIds[2]);
			param.put("t_media", valIds[3]);
			param.put("t_nick", valIds[4]);
			param.put("t_gender", valIds[5]);
			param.put("t_icon", valIds[6]);
			// This layout needs at least eight entries, with d_info sent only when non-empty; a
			// ninth entry is optional and is sent only when non-empty.
			if (StrUtils.isNotEmpty(valIds[7]))
				param.put("d_info", valIds[7]);
			if (valIds.length > 8 && StrUtils.isNotEmpty(valIds[8]))
				param.put("sa_id", valIds[8]);
			break;
		case 33:
			param.put(ACCESS_TOKEN, valIds[0]);
            param.put(THIRD_UID, valIds[1]);
			param.put(TIME_STAMP, valIds[2]);
			break;
		// This case writes the literal key "SDK_VERSION", which differs from the t_version key
		// that case 2 writes.
		case 360:
			Log.d(TAG, "Start 360 User Validation");
			param.put(ACCESS_TOKEN, valIds[0]);
			param.put("SDK_VERSION", valIds[1]);
			break;
        }
        // Every id is sent, including ids without a case, as an Integer that ApiRequestFactory
        // turns into text.
        param.put(TYPE, id);
        param.put(RENAME, 0);

        // Login sends the CP id under "pid", while order requests send the same value under "cpid"
        // through generateDefaultParams.
        param.put(CPID, BaseUtils.getCPID(context));
        param.put(DID, BaseUtils.getDid(context));
        param.put(CLIENT_ID, BaseUtils.getAppKey(context));
        param.put(MOBILE_BRAND, BaseUtils.getBrand());
        param.put(MOBILE_MODELS, BaseUtils.getModel());
        GEOInfo geoInfo = GEOUtils.getLatestLocation(context);
        // Location is sent only when its type is positive, and each field inside it only when it
        // is positive or non-empty, so a latitude or longitude of zero or less is left out.
        if (geoInfo != null && geoInfo.getGEOType() > 0) {
            param.put(LOCATION_TYPE, String.valueOf(geoInfo.getGEOType()));
            if (geoInfo.getCityCode() > 0) {
                param.put(LOCATION_CITYCODE, String.valueOf(geoInfo.getCityCode()));
            }
            if (geoInfo.getLatitude() > 0) {
                param.put(LOCATION_LATITUDE, String.valueOf(geoInfo.getLatitude()));
            }
            if (geoInfo.getLongitude() > 0) {
                param.put(LOCATION_LONGITUDE, String.valueOf(geoInfo.getLongitude()));
            }
            if (!TextUtils.isEmpty(geoInfo.getCityName())) {
                param.put(LOCATION_CITY, geoInfo.getCityName());
            }
            if (!TextUtils.isEmpty(geoInfo.getProvinceName())) {
                param.put(LOCATION_PROVINCE, geoInfo.getProvinceName());
            }
            if (!TextUtils.isEmpty(geoInfo.getAddress())) {
                param.put(LOCATION_ADDRESS, geoInfo.getAddress());
            }
        }

        // ApiRequestFactory sets "os" to "a" again in any case.
        param.put(OS, "a");
        param.put(OSV, String.valueOf(BaseUtils.getOsVersion()));
        String uuid = UUIDUtils.getUUID();
        if (StrUtils.isNotEmpty(uuid)) {
        	param.put(UUID, uuid);
        }

        // Everything above runs on the calling thread, so a short valIds array throws here before
        // anything is queued; the listener is called later from the task.
        App.execute(new ApiAsyncTask(context, ACTION_VALIDATE, handler, param));
    }

    /**
     * Requests an order for the given provider id. Ids not listed in the chain use the base action
     * ACTION_GET_AIWANQQ_ORDER (15), and the action actually sent is the chosen value plus one. For
     * example, id 80 selects ACTION_GET_QQ_ORDER (24) and sends action 25, the
     * ACTION_GET_IPAYNOW_ORDER code. An id with no mapping sends action 16, the
     * ACTION_GET_CARRIER_ORDER code.
     */
    public static void getOrder(Context context, int id, ApiRequestListener handler, String orderId, String paymentId, String paymentName, double money, HashMap<String, String> extra) {
        // The order token comes from stored preferences and goes under "at", whereas
        // getAliPayOrder uses the channelId it is given.
        HashMap<String, Object> param = generateDefaultParams(context, PrefUtil.getAccessToken(context));
        param.put(ORDER_ID, orderId);
        param.put(PAYMENT_ID, paymentId);
        param.put(PAYMENT_NAME, paymentName);
        // Stored as a Double, so its text form looks like "6.0" for 6.
        param.put(MONEY, money);
        int action = ACTION_GET_AIWANQQ_ORDER;
        if (id == 80) {
        	action = ACTION_GET_QQ_ORDER;
        } else if (id == 35) {
        	action = ACTION_GET_JINLI_ORDER;
        } else if (id == 74) {
        	action = ACTION_GET_VIVO_ORDER;
        } else if (id == 75) {
        	action = ACTION_GET_NUBIA_ORDER;
        } else if (id == 60 || id == 58) {
        	action = ACTION_GET_IPAYNOW_ORDER;
        } else if (id == 61) {
        	action = ACTION_GET_UC_ORDER;
        } else if (id == 111) {
        	action = ACTION_GET_TTVOICE_ORDER;
        }
        
        // Extra entries are applied after the fixed fields, so an extra key such as "oid" or "p"
        // replaces the value set above; extra entries with null values are later dropped from the
        // JSON.
        if (extra != null) {
        	for (Map.Entry<String, String> entry : extra.entrySet()) {
        		param.put(entry.getKey(), entry.getValue());
        	}
        }
        App.execute(new ApiAsyncTask(context, action + 1, handler, param));
    }

    /**
     * Unlike getOrder, sends the fixed action ACTION_GET_ALIPAY_ORDER with no offset, and the
     * given channelId becomes the "at" token.
     */
    public static void getAliPayOrder(Context context, String mmsdkappid, String channelId, ApiRequestListener handler, String orderId, double money, String name, String desc, String cpid) {
        HashMap<String, Object> param = generateDefaultParams(context, channelId);

        // A non-empty cpid replaces the default CP id from generateDefaultParams; when cpid is
        // null or empty, the default stays.
        if (!TextUtils.isEmpty(cpid)) {
            param.put(CPID_PAY, cpid);
        }
        param.put(ORDER_ID, orderId);
        param.put(MONEY, money);
        param.put(PAY_NAME, name);
        param.put(PAY_DESC, desc);
        param.put(APPID, mmsdkappid);

        App.execute(new ApiAsyncTask(context, ACTION_GET_ALIPAY_ORDER, handler, param));
    }



    /**
     * Fields shared by both order requests; the channelId argument is stored under the token key
     * "at", not under a channel key.
     */
    private static HashMap<String, Object> generateDefaultParams(Context context, String channelId) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put(CPID_PAY, BaseUtils.getCPID(context));
        param.put(DID, BaseUtils.getDid(context));
        param.put(CLIENT_ID, BaseUtils.getAppKey(context));
        param.put(MOBILE_BRAND, BaseUtils.getBrand());
        param.put(MOBILE_MODELS, BaseUtils.getModel());
        param.put(OS, "a");
        param.put(OSV, String.valueOf(BaseUtils.getOsVersion()));
        param.put(PAY_ACCESS_TOKEN, channelId);

        return param;
    }
}
