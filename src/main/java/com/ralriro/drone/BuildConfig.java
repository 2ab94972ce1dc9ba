package com.ralriro.drone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ralriro.drone";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1.0";
    public static final boolean ENABLE_DEMO_MODE = false;
    public static final String DJI_SDK_VERSION = "5.18.0";
}
