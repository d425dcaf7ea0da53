/*
 * Identifies the SIM's mobile carrier from its IMSI and exposes the SIM's ICCID. The SIM details
 * are read once through TelephonyManager and cached in s_SimCard. The carrier code derived from
 * them is cached separately in s_Carrier, where -1 means not yet computed. Nothing in the class
 * resets either cache, so a later SIM swap or permission grant is not seen while the process
 * lives.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.GameApplication;

/***************************************************************
** 手机运营商信息获取类
***************************************************************/
public class MobileNetworkOperators {
    private static final int Carrier_Unknown = 0; // 未知运营商
    private static final int Carrier_10086 = 1; // 中国移动
    private static final int Carrier_10010 = 2; // 中国联通
    private static final int Carrier_10000 = 3; // 中国电信
    private static final int Carrier_10050 = 4; // 中国铁通
    private static int s_Carrier = -1; // 当前运营商
    /**
     * Filled lazily by getSimCard; a card with nothing read is cached as well.
     */
    private static SIMCard s_SimCard = null;

    /**
     * 根据 SIM 卡的 IMSI 判别当前运营商，结果会被缓存
     *
     * @return 0 - 未知运营商；1 - 中国移动；2 - 中国联通；3 - 中国电信；4 - 中国铁通
     */
    public static int getCurrentCarrier() {
        if (s_Carrier < 0) {
            // 0 (unknown) is cached too, so a failed first read is not retried.
            s_Carrier = getCarrierByIMSI(getSimCard().getIMSI());
        }
        return s_Carrier;
    }

    /**
     * 通过SIM卡的IMSI信息分析获取当前所在的运营商信息
     *
     * @param IMSI SIM 卡的 IMSI
     * @return 运营商编号，无法识别时为 Carrier_Unknown
     */
    private static int getCarrierByIMSI(final String IMSI) {
        // An IMSI begins with the country code 460 followed by a two-digit network code. Each
        // listed code maps to one carrier, and anything else, including null or empty, stays
        // unknown.
        int result = Carrier_Unknown;
        // The do/while(false) block lets each match leave early with break.
        do {
            if (TextUtils.isEmpty(IMSI))
                break;
            if (IMSI.startsWith("46000") || IMSI.startsWith("46002") || IMSI.startsWith("46007")) {
                result = Carrier_10086;
                Log.d("SIM", "中国移动" + " IMSI => " + IMSI);
                break;
            }
            if (IMSI.startsWith("46001") || IMSI.startsWith("46006") || IMSI.startsWith("46009")) {
                result = Carrier_10010;
                Log.d("SIM", "中国联通" + " IMSI => " + IMSI);
                break;
            }
            if (IMSI.startsWith("46003") || IMSI.startsWith("46005") || IMSI.startsWith("46011")) {
                result = Carrier_10000;
                Log.d("SIM", "中国电信" + " IMSI => " + IMSI);
                break;
            }
            if (IMSI.startsWith("46020")) {
                result = Carrier_10050;
                Log.d("SIM", "中国铁通" + " IMSI => " + IMSI);
                break;
            }
        } while (false);
        return result;
    }

    private static synchronized SIMCard readDefaultSimInfo(Context context) {
        final SIMCard simCard = new SIMCard();
        do {
            // From Android 10, these identifiers are no longer available to ordinary apps, so the
            // card is returned empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) // after Android-10
                break;
            if (!BaseUtils.hasPermission("android.permission.READ_PHONE_STATE"))
                break;
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String IMSI = tm.getSubscriberId();
                String ICCID = tm.getSimSerialNumber();
                final String IMEI = BaseUtils.getIMEI(GameApplication.getInstance());
                Log.d("SIM", "IMSI (Single Card) => " + IMSI);
                Log.d("SIM", "ICCID (Single Card) => " + ICCID);
                Log.d("SIM", "IMEI  =>  " + IMEI);
                // IMSI and ICCID are stored only when an IMSI came back; the IMEI is stored in
                // either case.
                if (!TextUtils.isEmpty(IMSI)) {
                    simCard.setIMSI(IMSI);
                    simCard.setICCID(ICCID);
                }
                simCard.setIMEI(IMEI);
            } catch (Throwable t) {
                // --- 读取失败时返回已取得的信息 ---
            }
        } while (false);
        return simCard;
    }

    public static String getICCID() {
        // The first call triggers the one-time SIM read.
        return getSimCard().getICCID();
    }

    private static SIMCard getSimCard() {
        if (s_SimCard == null) {
            s_SimCard = readDefaultSimInfo(GameApplication.getInstance());
        }
        return s_SimCard;
    }
}
