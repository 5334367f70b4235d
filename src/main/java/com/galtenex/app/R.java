package com.galtenex.app;

/** Application resource IDs. */
public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131427329;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int cyconnect_hero_cyprus = 2131099648;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131361792;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 2131492864;
  }
}
