package com.taltatia.aeroracer;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  // Field from default config.
  public static final String APPLICATION_ID = "com.taltatia.aeroracer";

  // Field from default config.
  public static final String BUILD_TYPE = "release";

  // Field from default config.
  public static final int VERSION_CODE = 855237;

  // Field from default config.
  public static final String VERSION_NAME = "1.0.4";
}
