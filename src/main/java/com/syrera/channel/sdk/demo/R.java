package com.syrera.channel.sdk.demo;

public final class R {
  public static final class drawable {
    public static final int bg_loading_view=0x7f010000;
    public static final int sdk_init_loading=0x7f010001;
    public static final int yh_ch_bg=0x7f010002;
  }
  public static final class layout {
    public static final int loading_view=0x7f030000;
    public static final int yh_ch_3x_demo=0x7f030001;
    public static final int yh_ch_activity_main=0x7f030002;
  }
  public static final class mipmap {
    public static final int yh_ch_game_icon=0x7f040000;
  }
  public static final class string {
    public static final int yh_ch_app_name=0x7f050000;
  }
  public static final class id {
    public static final int btn_erci=0x7f020000;
    public static final int btn_init=0x7f020001;
    public static final int btn_login=0x7f020002;
    public static final int btn_login_out=0x7f020003;
    public static final int btn_pay=0x7f020004;
    public static final int btn_role_info=0x7f020005;
    public static final int btn_role_update=0x7f020006;
    public static final int btn_show=0x7f020007;
    public static final int iv_icon=0x7f020008;
    public static final int ll_content=0x7f020009;
    public static final int tv_text=0x7f02000a;
    public static final int yh_ch_create_role=0x7f02000b;
    public static final int yh_ch_init=0x7f02000c;
    public static final int yh_ch_linearLayout1=0x7f02000d;
    public static final int yh_ch_linearLayout2=0x7f02000e;
    public static final int yh_ch_login=0x7f02000f;
    public static final int yh_ch_logout=0x7f020010;
    public static final int yh_ch_pay=0x7f020011;
    public static final int yh_ch_update_role=0x7f020012;
    public static final int yh_ch_upload_buy=0x7f020013;
    public static final int yh_ch_upload_role=0x7f020014;
  }
}
