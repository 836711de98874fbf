/*
 * Keeps a small diagnostic text log in app storage, plus a wall-clock heartbeat in shared
 * preferences. startup compares the last heartbeat with now to report unobserved gaps. connection
 * turns per-layer up and down transitions into outage, reason-change and recovery events. Every
 * event funnels into event, which rewrites the whole file under the instance lock.
 */
package com.welrania.smsgateway.legacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class SafeLog {
    private final File file;
    private final SharedPreferences state;
    private final String session = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Per layer, the elapsedRealtime at which the current outage began; an entry exists only while
     * that layer is down.
     */
    private final Map<String, Long> started = new HashMap<>();
    private final Map<String, String> reasons = new HashMap<>();

    SafeLog(Context c) {
        file = new File(c.getFilesDir(), "legacy-diagnostics.txt");
        state = c.getSharedPreferences("legacy_observation", Context.MODE_PRIVATE);
    }

    synchronized void startup() {
        long last = state.getLong("last", 0);
        long now = System.currentTimeMillis();
        // A gap is reported only when an earlier heartbeat exists and more than 30 seconds have
        // passed; e.g. a last touch 45000 ms ago logs estimatedMs=45000.
        if (last > 0 && now - last > 30000) {
            event("observation_gap", "reason=not_observed estimatedMs=" + (now - last));
        }
        event("runtime_started", "session=" + session);
    }

    synchronized void touch() {
        state.edit().putLong("last", System.currentTimeMillis()).apply();
    }

    synchronized void connection(String layer, boolean up, String reason) {
        // Inputs outside these character sets are dropped silently, so every logged field stays a
        // plain lowercase token.
        if (!layer.matches("[a-z_]{1,24}") || !reason.matches("[a-z_]{0,60}")) return;
        if (up) {
            Long start = started.remove(layer);
            String before = reasons.remove(layer);
            if (start != null) event("connection_recovered",
                    "layer=" + layer + " reason=" + before + " durationMs=" + (SystemClock.elapsedRealtime() - start));
            return;
        }
        // Repeating the current reason logs nothing, and a new reason keeps the original start.
        // For example, down "timeout" at 1000, down "dns" at 3000 and up at 5000 logs a recovery
        // with reason=dns durationMs=4000.
        if (reason.equals(reasons.get(layer))) return;
        boolean changed = started.containsKey(layer);
        if (!changed) started.put(layer, SystemClock.elapsedRealtime());
        reasons.put(layer, reason);
        event(changed ? "connection_reason_changed" : "connection_outage", "layer=" + layer + " reason=" + reason);
    }

    synchronized void event(String kind, String details) {
        // An invalid kind or details drops the event silently, and any read or write failure below
        // is swallowed.
        if (!kind.matches("[a-z_]{1,50}") || !details.matches("[a-zA-Z0-9_= .:/-]{0,250}")) return;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT+03:30"));
            String old = file.exists() ? new String(PrivateFiles.read(file, 600_000), Protocol.UTF8) : "";
            List<String> lines = new ArrayList<>(Arrays.asList(old.split("\n")));
            while (lines.size() >= 300) lines.remove(0);
            StringBuilder out = new StringBuilder();
            for (String line : lines) if (line.length() != 0) out.append(line).append('\n');
            out.append(format.format(new Date())).append(" [").append(kind).append("] ").append(details).append('\n');
            PrivateFiles.write(file, out.toString().getBytes(Protocol.UTF8));
        } catch (Exception ignore) {
        }
    }

    synchronized String read() {
        try {
            return file.exists() ? new String(PrivateFiles.read(file, 600_000), Protocol.UTF8) : "";
        } catch (Exception e) {
            // A failure returns this marker rather than throwing; a missing file returns an empty
            // string.
            return "logs_unavailable";
        }
    }

    File file() {
        return file;
    }
}
