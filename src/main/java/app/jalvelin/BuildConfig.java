package app.jalvelin;

/**
 * Build-time values.  Everything empty -> the owner enters the
 * configuration on the setup screen.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "app.jalvelin";

  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.4";

  // masked build-time configuration, read through Cfg
  public static final String CFG_FEED = "";
  public static final String CFG_SWISH = "";
  public static final String CFG_VIPPS = "";
  public static final String CFG_HOSTS = "";
  public static final String CFG_STARTER = "";
  public static final String CFG_SHARE_URL = "";
  public static final String CFG_SHARE_KEY = "";
}
