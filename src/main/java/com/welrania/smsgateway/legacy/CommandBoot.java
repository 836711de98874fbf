package com.welrania.smsgateway.legacy;

import android.os.SystemClock;

import java.io.File;

/** Names the current boot, so that elapsed-time deadlines saved under another boot are not trusted. */
final class CommandBoot {
    static String marker() {
        try {
            return new String(PrivateFiles.read(new File("/proc/sys/kernel/random/boot_id"), 64), Protocol.UTF8).trim();
        } catch (Exception unreadable) {
            // Without the kernel's id, the boot time rounded to minutes stands for it.
            return "boot-" + (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000L;
        }
    }
}
