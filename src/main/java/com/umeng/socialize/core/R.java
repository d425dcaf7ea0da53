package com.umeng.socialize.core;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int umeng_socialize_back_icon = 0x7f080267;
    public static final int umeng_socialize_btn_bg = 0x7f080268;
    public static final int umeng_socialize_copy = 0x7f080269;
    public static final int umeng_socialize_copyurl = 0x7f08026a;
    public static final int umeng_socialize_delete = 0x7f08026b;
    public static final int umeng_socialize_edit_bg = 0x7f08026c;
    public static final int umeng_socialize_menu_default = 0x7f08026e;
    public static final int umeng_socialize_more = 0x7f08026f;
    public static final int umeng_socialize_share_music = 0x7f080270;
    public static final int umeng_socialize_share_video = 0x7f080271;
    public static final int umeng_socialize_share_web = 0x7f080272;

    private drawable() {}
  }
  public static final class style {
    public static final int Theme_UMDefault = 0x7f0f0186;
    public static final int umeng_socialize_popup_dialog = 0x7f0f0248;

    private style() {}
  }
  public static final class layout {
    public static final int socialize_share_menu_item = 0x7f0c0158;
    public static final int umeng_socialize_oauth_dialog = 0x7f0c0160;
    public static final int umeng_socialize_share = 0x7f0c0161;

    private layout() {}
  }
  public static final class id {
    public static final int progress_bar_parent = 0x7f09045c;
    public static final int root = 0x7f090463;
    public static final int socialize_image_view = 0x7f0904c1;
    public static final int socialize_text_view = 0x7f0904c2;
    public static final int umeng_back = 0x7f09050b;
    public static final int umeng_del = 0x7f09050c;
    public static final int umeng_image_edge = 0x7f09050d;
    public static final int umeng_share_btn = 0x7f09050e;
    public static final int umeng_share_icon = 0x7f09050f;
    public static final int umeng_socialize_follow = 0x7f090510;
    public static final int umeng_socialize_follow_check = 0x7f090511;
    public static final int umeng_socialize_share_bottom_area = 0x7f090512;
    public static final int umeng_socialize_share_edittext = 0x7f090513;
    public static final int umeng_socialize_share_titlebar = 0x7f090514;
    public static final int umeng_socialize_share_word_num = 0x7f090515;
    public static final int umeng_socialize_titlebar = 0x7f090516;
    public static final int umeng_title = 0x7f090517;
    public static final int umeng_web_title = 0x7f090518;
    public static final int webView = 0x7f09052b;

    private id() {}
  }
  public static final class string {
    public static final int umeng_socialize_sharetodouban = 0x7f0e0157;
    public static final int umeng_socialize_sharetolinkin = 0x7f0e0158;
    public static final int umeng_socialize_sharetorenren = 0x7f0e0159;
    public static final int umeng_socialize_sharetosina = 0x7f0e015a;
    public static final int umeng_socialize_sharetotencent = 0x7f0e015b;
    public static final int umeng_socialize_sharetotwitter = 0x7f0e015c;

    private string() {}
  }
}
