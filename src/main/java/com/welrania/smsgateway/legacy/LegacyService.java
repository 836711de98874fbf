/*
 * Runs a foreground service that keeps the legacy runtime working while this SDK is supported. On
 * creation it shows an ongoing notification and starts two two-second fixed-delay loops, one for
 * LegacyRuntime.tick and one for LegacyRuntime.uploadTick. It also forwards connectivity
 * broadcasts to LegacyRuntime and sets a wakeup alarm that restarts the service about each minute.
 * A main-thread handler renews a partial wake lock every minute while the runtime is enabled and
 * has an active entry. Static methods reach the service through instance, and idle() cancels the
 * alarm and stops it.
 */
package com.welrania.smsgateway.legacy;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class LegacyService extends Service {
    /**
     * Set only after the service is in the foreground and cleared first in onDestroy, so static
     * callers see null when no started service exists.
     */
    private static volatile LegacyService instance;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 60 seconds, so the 10-minute wake lock timeout is renewed long before
     * it lapses.
     */
    private final Runnable renew = new Runnable() {
        public void run() {
            refreshCpuLock();
            handler.postDelayed(this, 60000L);
        }
    };
    private final BroadcastReceiver connectivity = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            LegacyRuntime.networkChanged();
        }
    };
    private ScheduledFuture<?> loop;
    private ScheduledFuture<?> uploadLoop;
    private PowerManager.WakeLock cpu;

    public void onCreate() {
        super.onCreate();
        // An unsupported SDK stops the service before anything is registered or scheduled, so
        // onDestroy sees registered false and both loops null.
        if (!LegacyRuntime.config.supports(Build.VERSION.SDK_INT)) {
            stopSelf();
            return;
        }
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, LegacyActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("WelraNia Legacy")
                .setContentText("Online / SMS control — کنترل ارسال پیامک")
                .setContentIntent(open)
                .setOngoing(true);
        Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? builder.build() : builder.getNotification();
        startForeground(7014, notification);
        instance = this;
        LegacyRuntime.log.startup();
        registerReceiver(connectivity,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
        handler.post(renew);
        // With a fixed delay, each tick starts two seconds after the previous one ends, so a slow
        // tick never overlaps the next.
        loop = LegacyRuntime.network.scheduleWithFixedDelay(new Runnable() {
            public void run() { LegacyRuntime.tick(); }
        }, 0, 2, TimeUnit.SECONDS);
        uploadLoop = LegacyRuntime.uploads.scheduleWithFixedDelay(new Runnable() {
            public void run() { LegacyRuntime.uploadTick(); }
        }, 0, 2, TimeUnit.SECONDS);

        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            // The wakeup alarm sends a start intent about every minute, reaching onStartCommand
            // and recreating the service if it is not running.
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 60000L, 60000L,
                    PendingIntent.getService(this, 0,
                            new Intent(this, LegacyService.class),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!LegacyRuntime.config.supports(Build.VERSION.SDK_INT)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        LegacyRuntime.kick();
        return START_STICKY;
    }

    /**
     * Cancelling needs a PendingIntent equal to the registered one, hence the same request code 0
     * and target intent.
     */
    static void idle() {
        LegacyService service = instance;
        if (service != null) {
            AlarmManager alarms = (AlarmManager) service.getSystemService(
                    Context.ALARM_SERVICE);
            if (alarms != null) alarms.cancel(PendingIntent.getService(service, 0,
                    new Intent(service, LegacyService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            service.stopSelf();
        }
    }

    static void refreshCpuLock() {
        LegacyService service = instance;
        if (service != null) service.updateCpu();
    }

    static boolean cpuAwake() {
        LegacyService service = instance;
        return service != null && service.held();
    }

    private synchronized boolean held() {
        return cpu != null && cpu.isHeld();
    }

    /**
     * Releases unless no stop is requested, the store is enabled and it has an active entry. Each
     * call re-acquires with a 600,000 ms timeout; since the lock is not reference counted, one
     * release ends it, and the acquired event is logged only on a transition.
     */
    private synchronized void updateCpu() {
        try {
            if (LegacyRuntime.stopRequested || !LegacyRuntime.store.enabled()
                    || LegacyRuntime.store.active() == null) {
                releaseCpu();
                return;
            }
            if (cpu == null) {
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                if (power == null) return;
                cpu = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "WelraNiaLegacy:operational");
                cpu.setReferenceCounted(false);
            }
            boolean wasHeld = cpu.isHeld();
            cpu.acquire(600000L);
            if (!wasHeld) LegacyRuntime.log.event("cpu_lock_acquired", "durationMs=600000");
        } catch (Exception error) {
            // Failures release the lock and log the mapped reason instead of throwing into the
            // handler.
            releaseCpu();
            LegacyRuntime.log.event("cpu_lock_failed", "reason=" + LegacyHttp.reason(error));
        }
    }

    private synchronized void releaseCpu() {
        if (cpu != null && cpu.isHeld()) {
            cpu.release();
            LegacyRuntime.log.event("cpu_lock_released", "");
        }
    }

    public void onDestroy() {
        instance = null;
        handler.removeCallbacks(renew);
        releaseCpu();
        // Checked because unregistering a receiver that onCreate's early return never registered
        // would throw.
        if (registered) unregisterReceiver(connectivity);
        // cancel(false) stops future ticks without interrupting one already running.
        if (loop != null) loop.cancel(false);
        if (uploadLoop != null) uploadLoop.cancel(false);
        LegacyRuntime.log.event("service_stopped", "");
        super.onDestroy();
    }

    private boolean registered;

    public IBinder onBind(Intent intent) { return null; }
}
