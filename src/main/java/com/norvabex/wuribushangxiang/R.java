package com.norvabex.wuribushangxiang;

/** Resource 常量。 */
public final class R {
  public static final class xml {
    public static final int filepaths = 2131230720, widget_info = 2131230721,
        widget_practice_info = 2131230722;
  }
  public static final class style {
    public static final int Theme_WuRi = 2131165184;
  }
  public static final class string {
    public static final int app_name = 2131099648, widget_desc = 2131099649,
        widget_practice_desc = 2131099650;
  }
  public static final class mipmap {
    public static final int ic_launcher = 2131034112, ic_launcher_foreground = 2131034113;
  }
  public static final class layout {
    public static final int widget_practice = 2130968576, widget_wuri = 2130968577;
  }
  public static final class id {
    public static final int p_line1 = 2130903040, p_line2 = 2130903041, p_root = 2130903042,
        w_banner = 2130903043, w_ganzhi = 2130903044, w_line1 = 2130903045,
        w_line2 = 2130903046, w_root = 2130903047;
  }
  public static final class drawable {
    public static final int ic_pause = 2130837504, ic_play = 2130837505,
        ic_stat_notify = 2130837506, ic_stop = 2130837507, widget_bg = 2130837508;
  }
  public static final class color {
    public static final int ic_launcher_background = 2130771968, wu_bg = 2130771969,
        wu_gold = 2130771970;
  }
}
