package com.syvavik.smaigen;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 0x7f030000;

    public static int bg = 0x7f030003;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_fg = 0x7f050007;

    public static int ic_notify = 0x7f050008;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
  }

  public static final class style {
    private style() {}

    public static int Theme_SmAiGen = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0d0000;

    public static int network_security_config = 0x7f0d0001;
  }
}
