package com.zentetro.xiaoyaozhanggui;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zentetro.xiaoyaozhanggui";
  public static final String BUILD_TYPE = "release";
  public static final String UTSVersion = "41394141413032";
  public static final String OAK = "YOUR_APP_KEY";
  public static final int VERSION_CODE = 296;
  public static final String VERSION_NAME = "2.9.6";
}
