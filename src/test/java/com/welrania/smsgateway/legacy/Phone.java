package com.welrania.smsgateway.legacy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import standin.Gateway;
import standin.ShadowKeyChain;

/** The host's part in the tests: a phone reporting API 19 with one ready SIM, and the gateway stand-in. */
final class Phone {
    static final String EMAIL = "admin@example.org", PASSWORD = "correct horse battery";
    static final String SIM = "8998100000000000017";
    static Gateway gateway;
    /**
     * Counts boots so each one can move the clock a further day.
     */
    private static int boots;

    /**
     * `debug` also sets the next config flag to its opposite.
     */
    static Context boot(boolean debug) throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        ShadowKeyChain.reset();
        if (gateway == null) {
            gateway = Gateway.start();
            gateway.addUser(EMAIL, PASSWORD);
        }
        Object modem = new Object() {
            public IBinder asBinder() { return new Binder(); }
            public int getPreferredSmsSubscription() { return 1; }
        };
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, modem));
        Context context = RuntimeEnvironment.getApplication();
        // The serial that `SimAccess.lines` reports for slot 0.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(SIM);
        // The runtime's timers are process statics that outlive a test while the clock starts over:
        // each boot moves the clock past every earlier one, as a fresh process would see it.
        ShadowSystemClock.advanceBy(Duration.ofDays(++boots));
        LegacyRuntime.configure(context, new LegacyConfig(gateway.url(), "https://localhost/register", "android4",
                "0.1.4", 14, 20, debug, !debug, false));
        return context;
    }

    static <T> T run(Callable<T> work) throws Exception {
        // Blocks on the network executor. A failure in `work` surfaces as an `ExecutionException`,
        // whose cause holds the original.
        return LegacyRuntime.network.submit(work).get();
    }

    /** Lets the receivers, executors and the main looper finish what they were handed. */
    static void settle() throws Exception {
        // Three rounds, so work that one queue hands to another during a round is still finished.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            LegacyRuntime.receipts.submit(() -> { }).get();
            LegacyRuntime.uploads.submit(() -> { }).get();
            run(() -> null);
        }
    }

    /** The setup job without the screen: install the generated key and select it. */
    static void selectKey() throws Exception {
        // Runs on the network executor because the key installation and selection block.
        run(() -> {
            ShadowKeyChain.install(LegacyRuntime.store.keys.installIntent());
            LegacyRuntime.store.keys.select(SystemKeys.NAME);
            return null;
        });
    }

    /** Selects a key, logs in, enables sending; returns the enrolled device id. */
    static String enroll() throws Exception {
        selectKey();
        run(() -> {
            LegacyRuntime.login(EMAIL, PASSWORD);
            LegacyRuntime.store.enable(true);
            // Cleared so the first tick may send.
            LegacyRuntime.stopRequested = false;
            return null;
        });
        return run(() -> LegacyRuntime.store.active().getString("deviceId"));
    }

    static void tick() throws Exception {
        run(() -> {
            LegacyRuntime.tick();
            return null;
        });
    }
}
