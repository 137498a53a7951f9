package cn.aldevia.xwebkit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.eta.vitalnutri";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nutrition";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  // Fields from product flavor: nutrition
  public static final String apptype = "nutrition";
  public static final String startimg_bg = "@mipmap/startimg";
  public static final String weburl = "file:///android_asset/nutrition/index.html";
}
