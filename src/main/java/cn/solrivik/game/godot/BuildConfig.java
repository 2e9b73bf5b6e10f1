package cn.solrivik.game.godot;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "cn.solrivik.game.godot";
    public static final String BUILD_TYPE = "release";
    public static final long AD_MEDIA_ID = 1114027L;
    public static final String AD_MEDIA_KEY = "";
    public static final String AD_MEDIA_NAME = "";
    public static final long AD_SPACE_ID = 1074301L;
}
