package com.ralvolio.haitiancreolebible;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ralvolio.haitiancreolebible";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 120;
    public static final String VERSION_NAME = "5.6.3";
}
