package com.syvora.game;

public final class R {

  private R() {}

  public static final class drawable {
    public static int splash_icon = 0x7f080090;

    private drawable() {}
  }

  public static final class mipmap {
    public static int icon = 0x7f0d0000;

    public static int icon_background = 0x7f0d0001;

    public static int icon_foreground = 0x7f0d0002;

    public static int icon_monochrome = 0x7f0d0003;

    private mipmap() {}
  }

  public static final class string {
    public static int godot_project_name_string = 0x7f0f004d;

    private string() {}
  }

  public static final class style {
    public static int GodotAppMainTheme = 0x7f1000a8;

    public static int GodotAppSplashTheme = 0x7f1000a9;

    private style() {}
  }
}
