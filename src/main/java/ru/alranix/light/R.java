package ru.alranix.light;

public final class R {
  private R() {}

  public static final class drawable {
    public static int app_icon_foreground_padded = 2131230806;
    public static int app_logo_bitmap = 2131230807;
    public static int app_splash_icon = 2131230808;
    public static int brand_logo = 2131230809;
    public static int ic_notification = 2131230826;

    private drawable() {}
  }

  public static final class mipmap {
    public static int app_icon = 2131558400;

    private mipmap() {}
  }

  public static final class raw {
    public static int license_signing_public_key = 2131623936;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131689502;
    public static int yandex_oauth_client_id = 2131689616;

    private string() {}
  }

  public static final class style {
    public static int AppBaseTheme = 2131755013;
    public static int AppTheme = 2131755014;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131886080;
    public static int shared_work_order_paths = 2131886081;

    private xml() {}
  }
}
