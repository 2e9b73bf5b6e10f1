package cn.solrivik.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.solrivik.game";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2000001;
  public static final String VERSION_NAME = "v2.0";
  public static final String TAP_CLIENT_ID = "YOUR_TAP_CLIENT_ID";
  public static final String TAP_CLIENT_TOKEN = "YOUR_TAP_CLIENT_TOKEN";
  public static final String AD_MEDIA_KEY = "YOUR_AD_MEDIA_KEY";
}
