/*
 * Hands this build's constants to the shared legacy runtime when Android creates the application
 * object, so later code sees this variant's gateway URLs, supported API range and feature flags.
 */
package com.welrania.smsgateway.legacy4;

import android.app.Application;

import com.welrania.smsgateway.legacy.LegacyConfig;
import com.welrania.smsgateway.legacy.LegacyRuntime;

public final class LegacyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The arguments are positional, and neighbours share a type, so swapping the two API
        // bounds or any of the three flags would still compile.
        LegacyRuntime.configure(
                this,
                new LegacyConfig(
                        BuildConfig.GATEWAY_BASE_URL,
                        BuildConfig.REGISTRATION_URL,
                        BuildConfig.LEGACY_VARIANT,
                        BuildConfig.VERSION_NAME,
                        BuildConfig.SUPPORTED_MIN_API,
                        BuildConfig.SUPPORTED_MAX_API,
                        BuildConfig.DEBUG,
                        BuildConfig.REAL_SMS_ENABLED,
                        BuildConfig.ALLOW_TEST_HTTP
                )
        );
    }
}
