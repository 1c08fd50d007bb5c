package com.drarerel.ring;

public final class BuildConfig {
  // Explicit boolean flag for debug vs release behavior.
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  // Application ID used by the generated code.
  public static final String APPLICATION_ID = "com.drarerel.ring";

  // The build type identifier used to distinguish between different app versions.
  public static final String BUILD_TYPE = "release";

  // The version code used for app upgrades (application-specific).
  public static final int VERSION_CODE = 1;

  // The version name used for the public-facing app version.
  public static final String VERSION_NAME = "1.0.1";

  // Fields from default config.
  // Set by the build property ring.server.
  public static final String SERVER = "${ring.server}";
}
