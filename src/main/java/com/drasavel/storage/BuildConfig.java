package com.drasavel.storage;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drasavel.storitville";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "storitville";
  public static final int VERSION_CODE = 851;
  public static final String VERSION_NAME = "2020.7.21";
  public static final Integer CUSTOMER_ID = 82;
  public static final Double DEBUG_LAT = 33.66222;
  public static final Double DEBUG_LONG = -86.54491;
  public static final Long GATE_RADIUS = 31L;
  public static final boolean HIDE_POWERED_BY = true;
  public static final boolean INVERTED_LOGIN_LAYOUT = false;
  public static final boolean IS_GATES_APP = false;
  public static final boolean IS_MANAGERS_APP = false;
  public static final boolean IS_DRASAVEL_APP = false;
  public static final boolean IS_STAGING = false;
  public static final String REVIEW_PASSWORD = "REVIEW_PASSWORD_PLACEHOLDER";
}
