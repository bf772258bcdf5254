package com.syritec.werewolfbattle.anysdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syritec.werewolfbattle.aligames";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uc_10018_UC";
  public static final int VERSION_CODE = 86;
  public static final String VERSION_NAME = "1.0.86";
}
