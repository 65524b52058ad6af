package www.yuge.uniplugin_printmodule;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "www.yuge.uniplugin_printmodule";
  public static final String BUILD_TYPE = "debug";
}
