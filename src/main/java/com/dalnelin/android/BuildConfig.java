package com.dalnelin.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dalnelin.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2026051801;
    public static final String VERSION_NAME = "2026.05.18.1";
    public static final String DEFAULT_SERVER_HOST = "service.example";
    public static final String DEFAULT_SERVER_PORT = "2000";
    public static final String DEFAULT_PUBLIC_SERVER_URL = "https://service.example";
}
