/*
 * Keeps the device's latest coarse location, found by an IP lookup over HTTP, and stores it in a
 * private preference file. updateCurrentLocation reads the cached or stored record, and when it is
 * missing or older than the configured number of days (seven by default), it queues a background
 * task that queries the lookup service, parses the JSON reply and saves the result. _latestGEOInfo
 * is loaded lazily from preferences and replaced after each save. Dates are stored as text in one
 * fixed format and parsed back on load.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;
import com.obravan.config.ExConfigUpdater;
import com.obravan.sdk.common.net.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class GEOUtils {
    private static final String TAG = "ENJOY_GEO";
    /**
     * Format of the stored update time: second precision, no time zone, so values are written and
     * read in the device's default zone.
     */
    private static final String dtFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Fallback request used when the configuration supplies no IP query URL.
     */
    private static final String DEFAULT_IP_QUERY_URL = "http://api.map.baidu.com/location/ip?ak=YOUR_BAIDU_AK&coor=bd09ll";

    /**
     * Cache shared by loads and saves; while it is null, each getLatestLocation call reads
     * preferences again.
     */
    private static GEOInfo _latestGEOInfo = null;

    public static GEOInfo getLatestLocation(Context context) {
        if (_latestGEOInfo == null) {
            _latestGEOInfo = loadLatestLocation(context);
        }
        return _latestGEOInfo;
    }

    private static GEOInfo loadLatestLocation(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("geo_info", Context.MODE_PRIVATE);
            // The city code is stored as text. The default "-1" means no saved record and yields
            // null, and a non-numeric value throws and also ends as null.
            String cityCodeStr = sp.getString("citycode", "-1");
            int cityCode = Integer.parseInt(cityCodeStr);
            if (cityCode < 0) {
                Utils.debugLog(TAG, "No local Location info");
                return null;
            }
            // Type 2 is used when no type was stored; the IP query produces type 1.
            GEOInfo geo = new GEOInfo(sp.getInt("geotype", 2));
            geo.setLatitude(Double.parseDouble(sp.getString("latitude", "0")));
            geo.setLongitude(Double.parseDouble(sp.getString("longitude", "0")));
            geo.setCityCode(cityCode);
            geo.setCityName(sp.getString("cityname", ""));
            geo.setProvinceName(sp.getString("province", ""));
            geo.setDistrictName(sp.getString("district", ""));
            geo.setStreetName(sp.getString("street", ""));
            geo.setStreetNumber(sp.getString("streetnumber", ""));
            geo.setAddress(sp.getString("address", ""));
            // An empty or unparsable time gives a null update time, which makes
            // updateCurrentLocation refresh.
            geo.setUpdateTime(getDateTimeFromStr(sp.getString("updatetime", "")));
            Utils.debugLog(TAG, "Latest Location => " + geo);
            return geo;
        } catch (Exception e) {
            Log.e(TAG, "loadLatestLocation error => " + e, e);
            return null;
        }
    }

    private static void saveLatestLocation(Context context, GEOInfo geo) {
        if (context == null || geo == null) {
            return;
        }
        try {
            SharedPreferences sp = context.getSharedPreferences("geo_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("geotype", geo.getGEOType());
            editor.putString("latitude", String.valueOf(geo.getLatitude()));
            editor.putString("longitude", String.valueOf(geo.getLongitude()));
            // Numbers are written as strings to match how loadLatestLocation parses them back.
            editor.putString("citycode", String.valueOf(geo.getCityCode()));
            editor.putString("cityname", getEmptyStringWhenNull(geo.getCityName()));
            editor.putString("province", getEmptyStringWhenNull(geo.getProvinceName()));
            editor.putString("district", getEmptyStringWhenNull(geo.getDistrictName()));
            editor.putString("street", getEmptyStringWhenNull(geo.getStreetName()));
            editor.putString("streetnumber", getEmptyStringWhenNull(geo.getStreetNumber()));
            editor.putString("address", getEmptyStringWhenNull(geo.getAddress()));
            // The update time is the moment of saving, not a value taken from the record.
            editor.putString("updatetime", getDateTimeStr(new Date()));
            // apply writes in the background; the cache is replaced right after, so readers see
            // the new record at once.
            editor.apply();
            _latestGEOInfo = geo;
        } catch (Exception e) {
            Log.e(TAG, "saveLatestLocation error.", e);
        }
    }

    private static GEOInfo queryGEOInfoByIP() {
        String request_url = ConfigManager.getIPQueryUrl();
        if (StrUtils.isEmpty(request_url)) {
            request_url = DEFAULT_IP_QUERY_URL;
        }
        Utils.debugLog(TAG, "queryGEOInfoByIP Url => " + request_url);
        try {
            String json = HttpUtils.doGet(request_url);
            if (StrUtils.isEmpty(json)) {
                return null;
            }
            JSONObject json_object = new JSONObject(json);
            // A non-zero status means the service did not resolve the address, so no record is
            // produced.
            if (json_object.getInt("status") != 0) {
                return null;
            }
            JSONObject content = json_object.getJSONObject("content");
            JSONObject address_detail = content.getJSONObject("address_detail");
            // A missing city code becomes -1 and rejects the reply.
            int cityCode = address_detail.optInt("city_code", -1);
            if (cityCode < 0) {
                return null;
            }
            GEOInfo geo = new GEOInfo(1);
            geo.setCityCode(cityCode);
            geo.setCityName(address_detail.optString("city", ""));
            geo.setDistrictName(address_detail.optString("district", ""));
            geo.setProvinceName(address_detail.optString("province", ""));
            geo.setStreetName(address_detail.optString("street", ""));
            geo.setStreetNumber(address_detail.optString("street_number", ""));
            geo.setAddress(json_object.optString("address", ""));
            // The point's x is stored as longitude and y as latitude; if parsing fails, the
            // coordinates not yet parsed stay 0 and the record is still returned.
            JSONObject point = content.optJSONObject("point");
            if (point != null) {
                double x = 0, y = 0;
                try {
                    x = Double.parseDouble(point.optString("x", "0"));
                    y = Double.parseDouble(point.optString("y", "0"));
                } catch (Throwable t) {
                    Log.e(TAG, "Point Data Format Error => " + t, t);
                }
                geo.setLatitude(y);
                geo.setLongitude(x);
            }
            Utils.debugLog(TAG, "queryGEOInfoByIP Result => " + geo);
            return geo;
        } catch (Exception e) {
            Log.e(TAG, "Query GEOINFO by IP fail.", e);
        }
        return null;
    }

    private static int getIntervalDays(Date fromDate, Date toDate) {
        if (fromDate == null || toDate == null) {
            return 0;
        } else {
            // Whole days by integer division of the millisecond difference, truncated toward zero;
            // for example, 7.9 days gives 7.
            return (int) ((toDate.getTime() - fromDate.getTime()) / (1000 * 60 * 60 * 24));
        }
    }

    public static void updateCurrentLocation() {
        Context context = GameApplication.getInstance();
        GEOInfo geo = getLatestLocation(context);
        // Only a record with a positive city code and a known update time can skip the query; a
        // null record or any other record always refreshes.
        if (geo != null && geo.getCityCode() > 0 && geo.getUpdateTime() != null) {
            Date nowDate = new Date();
            // abs treats a stored time in the future like one in the past.
            int interval = Math.abs(getIntervalDays(geo.getUpdateTime(), nowDate));
            Utils.debugLog(TAG, "Last Update : " + getDateTimeStr(geo.getUpdateTime()) + " [ " + interval + " days before ]");
            int updateInterval = 7;
            JSONObject cfg = ExConfigUpdater.getLocalConfig();
            if (cfg != null) {
                // The "LUI" key of the local extended config overrides the seven-day default when
                // that config exists.
                updateInterval = cfg.optInt("LUI", 7);
            }
            // With the default, a record 6 days old is kept, and at 7 days the query runs.
            if (interval < updateInterval) {
                Utils.debugLog(TAG, "Ignore Location Update, Interval < " + updateInterval);
                return;
            }
        }
        // The query and save run through App.execute; a failed query yields null, which
        // saveLatestLocation ignores, so the old record stays.
        App.execute(() -> saveLatestLocation(GameApplication.getInstance(), queryGEOInfoByIP()));
    }

    private static String getDateTimeStr(Date value) {
        if (value == null) {
            return null;
        }
        try {
            // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
            // thread-safe, across threads.
            SimpleDateFormat sdf = new SimpleDateFormat(dtFormat);
            return sdf.format(value);
        } catch (Exception e) {
            return null;
        }
    }

    private static Date getDateTimeFromStr(String value) {
        if (StrUtils.isEmpty(value)) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dtFormat);
            // A parse error returns null instead of throwing.
            return sdf.parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    private static String getEmptyStringWhenNull(String value) {
        return value == null ? "" : value;
    }
}
