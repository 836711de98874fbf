package com.welrania.smsgateway.legacy4;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.welrania.smsgateway.legacy4";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.1.4";
    public static final boolean REAL_SMS_ENABLED = true;
    public static final boolean ALLOW_TEST_HTTP = false;
    public static final int SUPPORTED_MIN_API = 14;
    public static final int SUPPORTED_MAX_API = 20;
    public static final String GATEWAY_BASE_URL = "https://sms-gateway.example/api/v1";
    public static final String REGISTRATION_URL = "https://sms-gateway.example/register";
    public static final String LEGACY_VARIANT = "android4";
}
