package com.welrania.smsgateway.legacy;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welrania.smsgateway.legacy4.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.Gateway;

/**
 * The start, not a test: the app in its host. Robolectric plays the phone (reporting API 19) and
 * creates LegacyApplication from the manifest; the runtime is pointed at the gateway stand-in on
 * this machine (its URL is the one setting that differs from BuildConfig), and the screen opens and
 * is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyStart {
    @Test
    public void start() throws Exception {
        // The API level must be set before the runtime is configured and the screen is created.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        Gateway gateway = Gateway.start();
        LegacyRuntime.configure(RuntimeEnvironment.getApplication(), new LegacyConfig(
                gateway.url(), BuildConfig.REGISTRATION_URL,
                BuildConfig.LEGACY_VARIANT, BuildConfig.VERSION_NAME, BuildConfig.SUPPORTED_MIN_API,
                BuildConfig.SUPPORTED_MAX_API, BuildConfig.DEBUG, BuildConfig.REAL_SMS_ENABLED,
                BuildConfig.ALLOW_TEST_HTTP));
        LegacyActivity screen = Robolectric.setupActivity(LegacyActivity.class);
        // Waits for an empty task on the network executor, then runs the main looper for up to a
        // second, so the screen has shown the results of its first network work before printing.
        LegacyRuntime.network.submit(() -> { }).get();
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("gateway stand-in: " + gateway.url());
        print(screen.getWindow().getDecorView());
        gateway.stop();
    }

    /**
     * A hidden view ends its whole branch, because the return comes before the child loop.
     * `EditText` is a `TextView`, so it is tested first and prints its hint in brackets instead of
     * its text. Children print depth-first, in order.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) System.out.println("[" + ((EditText) view).getHint() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
