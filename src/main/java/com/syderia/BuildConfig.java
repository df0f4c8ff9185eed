package com.syderia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.syderia";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "env_release";
    public static final int VERSION_CODE = 57;
    public static final String VERSION_NAME = "2.3.6";
}
