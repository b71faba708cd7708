package com.talvoro.just;

/**
 * Compile-time build metadata exposed to the JS layer via the `AndroidBridge`
 * interface (see `getNativeAppInfo` and `getNativeConfigValue` in MainActivity.java).
 */
public final class BuildConfig {
  public static final String APP_BRANCH = "helix";

  public static final String APP_ENVIRONMENT = "production";

  public static final String CUSTOM_VERSION = "1.1.0-stable";

  public static final String BUILD_DATE = "2026-06-28 17:27:24";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final boolean IS_DEBUG_BUILD = false;

  public static final String APPLICATION_ID = "com.example.helix";

  public static final String DISTRIBUTION_STORE = "direct";

  public static final String FLAVOR = "directHelix";

  public static final String FLAVOR_branch = "helix";

  public static final String FLAVOR_store = "direct";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.1.0";
}
