/*
 * Holds one location result and turns it into JSON for storage. Apart from the fixed geoType, the
 * fields are filled through setters. toJSONStr writes the coordinates, city code and names, and a
 * formatted time, and returns null if the JSON cannot be built.
 */
package com.obravan.sdk.common.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 位置信息。geoType: 1 - IP 定位；city/province code -1 表示未知
 */
public class GEOInfo {
    private static final String TAG = "ENJOY_GEO";

    /**
     * Fixed at construction; 1 marks an IP-based result.
     */
    private final int geoType;
    /**
     * Both codes start at -1, meaning unknown; provinceCode has no setter here, so it keeps that
     * value.
     */
    private int cityCode = -1;
    private int provinceCode = -1;
    private double latitude;
    private double longitude;
    private String cityName;
    private String provinceName;
    private String districtName;
    private String streetName;
    private String streetNumber;
    private String address;
    /**
     * Null until set; toJSONStr then leaves out "updatetime".
     */
    private Date updateTime;

    public GEOInfo(int geoType) {
        this.geoType = geoType;
    }

    public int getGEOType() {
        return geoType;
    }

    public int getCityCode() {
        return cityCode;
    }

    public void setCityCode(int cityCode) {
        this.cityCode = cityCode;
    }

    public int getProvinceCode() {
        return provinceCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * JSON with the keys GEOUtils stores in the "geo_info" preferences; null on failure.
     */
    public String toJSONStr() {
        // JSONObject.put throws for NaN or infinite doubles, so such a latitude or longitude makes
        // the whole method return null.
        try {
            JSONObject json = new JSONObject();
            json.put("geotype", geoType);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("citycode", cityCode);
            // The province name is stored under "province", not a code; a null name removes its
            // key from the JSON rather than writing null.
            json.put("cityname", cityName);
            json.put("province", provinceName);
            json.put("district", districtName);
            json.put("street", streetName);
            json.put("streetnumber", streetNumber);
            json.put("address", address);
            if (updateTime != null) {
                // A new SimpleDateFormat on each call, since the class is not thread-safe; it uses
                // the default time zone, so 14:05 local time is written as "… 14:05:00".
                json.put("updatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(updateTime));
            }
            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, "GEOInfo toJSONStr Error => " + e, e);
            return null;
        }
    }

    @Override
    public String toString() {
        // May return null when toJSONStr fails.
        return toJSONStr();
    }
}
