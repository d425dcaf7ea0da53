package com.umeng.socialize;

/**
 * Small replacement for UMeng share's PlatformConfig (not the real SDK): keeps the WeChat app id,
 * secret and file provider authority.
 */
public class PlatformConfig {
    private static String sWeixinAppId;
    private static String sWeixinAppSecret;
    private static String sWXFileProvider;

    public static void setWeixin(String appId, String appSecret) {
        sWeixinAppId = appId;
        sWeixinAppSecret = appSecret;
    }

    public static void setWXFileProvider(String authority) {
        sWXFileProvider = authority;
    }
}
