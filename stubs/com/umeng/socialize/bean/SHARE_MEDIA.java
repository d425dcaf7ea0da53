package com.umeng.socialize.bean;

/**
 * Small replacement for UMeng share's SHARE_MEDIA (not the real SDK): the WeChat targets the
 * project names.
 */
public enum SHARE_MEDIA {
    WEIXIN("wxsession"),
    WEIXIN_CIRCLE("wxtimeline");

    private final String name;

    SHARE_MEDIA(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
