package com.telvator.mcgooglef2p;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.telvator.mcgooglef2p";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.14.81";
    public static final int VERSION_CODE = 2750;
}
