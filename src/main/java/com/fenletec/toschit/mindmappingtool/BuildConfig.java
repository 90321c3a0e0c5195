package com.fenletec.toschit.mindmappingtool;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.fenletec.toschit.mindmappingtool";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "1.7";
}
