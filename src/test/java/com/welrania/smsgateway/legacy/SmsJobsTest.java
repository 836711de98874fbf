/*
 * Robolectric tests that run the legacy SMS client against the in-process Gateway and the shadow
 * SmsManager, plus direct checks of CommandState, Journal and SendQuarantine. Each end-to-end test
 * queues jobs on Phone.gateway, calls Phone.tick so the app takes and sends them, plays the radio
 * through answer, then reads the outcome back from Gateway.result or from LegacyRuntime. The
 * shadow system clock only moves when a test advances it, so the order of tick, clock advance and
 * settle calls inside each test decides what a tick is allowed to do.
 */
package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {
    /**
     * Longer than the 160 characters one GSM part holds, so SmsManager splits it; the tests expect
     * exactly two parts and two delivery intents.
     */
    private static final String LONG = "This message is long enough to need two parts on the modem, because one "
            + "GSM part holds at most one hundred and sixty characters of the default alphabet, no more.";
    private Context context;
    private String device;

    @Before
    public void boot() throws Exception {
        context = Phone.boot(false);
        device = Phone.enroll();
        Phone.tick();
        // Cleared so the null and destination checks later in a test see only messages the test
        // itself caused.
        modem().clearLastSentMultipartTextMessageParams();
    }

    private static ShadowSmsManager modem() {
        // The Robolectric shadow records the last multipart send, which is how every test reads
        // what reached the modem.
        return shadowOf(SmsManager.getDefault());
    }

    /** The modem's part: answers every sent (and delivery) intent of the last message. */
    private void answer(int sentCode, boolean deliver) throws Exception {
        // Only the last message is answered, so this must follow the tick that sent it; the settle
        // and upload tick afterwards let the outcome reach the gateway before a test reads
        // Gateway.result.
        ShadowSmsManager.TextMultipartParams sms = modem().getLastSentMultipartTextMessageParams();
        for (PendingIntent sent : sms.getSentIntents()) sent.send(context, sentCode, null);
        if (deliver) for (PendingIntent delivery : sms.getDeliveryIntents()) delivery.send(context, Activity.RESULT_OK, null);
        Phone.settle();
        Phone.run(() -> { LegacyRuntime.uploadTick(); return null; });
    }

    @Test
    public void queuedJobsLeaveOnePerPassAndEndDelivered() throws Exception {
        // A ttl of 600_000 ms gives each job ten minutes; both are queued before one tick, yet
        // only the first may leave on it.
        String first = Phone.gateway.queue(device, "+989121234567", LONG, "message", 600_000);
        String second = Phone.gateway.queue(device, "+989127654321", "Hello", "message", 600_000);
        Phone.tick();
        ShadowSmsManager.TextMultipartParams sms = modem().getLastSentMultipartTextMessageParams();
        assertEquals("+989121234567", sms.getDestinationAddress());
        assertEquals(2, sms.getParts().size());
        assertEquals(2, sms.getDeliveryIntents().size());
        answer(Activity.RESULT_OK, true);
        assertEquals("delivered", Phone.gateway.result(first).getString("status"));
        // The job record stops being pending once its final result has been uploaded and
        // acknowledged.
        assertFalse(Phone.run(() -> LegacyRuntime.store.job(first)).getBoolean("pending"));

        // No clock advance yet, so this tick must send nothing new; the gateway's profile reports
        // a sendDelayMs of 1500, and advancing exactly that much lets the second job go.
        Phone.tick();
        assertEquals("the send gap holds the second job", "+989121234567", modem().getLastSentMultipartTextMessageParams().getDestinationAddress());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        Phone.tick();
        assertEquals("+989127654321", modem().getLastSentMultipartTextMessageParams().getDestinationAddress());
        answer(Activity.RESULT_OK, true);
        assertEquals("delivered", Phone.gateway.result(second).getString("status"));
    }

    @Test
    public void failedSendLocksTheSimUntilTheServerReportsItActive() throws Exception {
        String failing = Phone.gateway.queue(device, "+989121234567", "Hello", "message", 600_000);
        Phone.tick();
        // The gateway treats a failed status whose error is not one of its exempt kinds as a send
        // failure for a non-test job, marks the SIM in slot 0 locked and raises its
        // sendLockRevision.
        answer(SmsManager.RESULT_ERROR_GENERIC_FAILURE, false);
        assertEquals("generic_failure", Phone.gateway.result(failing).getString("error"));
        // The clock moves 16 s before the tick; the assert expects that tick to carry the locked
        // state into LegacyRuntime.view.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        Phone.tick();
        assertTrue(LegacyRuntime.view.lockedSims.contains(0));

        String held = Phone.gateway.queue(device, "+989127654321", "Later", "message", 600_000);
        Phone.tick();
        Phone.run(() -> { LegacyRuntime.uploadTick(); return null; });
        // The job is refused with this error instead of being sent, and the unchanged last
        // destination proves the modem saw nothing new.
        assertEquals("sim_locked_before_dispatch", Phone.gateway.result(held).getString("error"));
        assertEquals("+989121234567", modem().getLastSentMultipartTextMessageParams().getDestinationAddress());

        // Unlocking sets the SIM active and raises its sendLockRevision again, so after the next
        // 16 s tick slot 0 must no longer be listed as locked.
        Phone.gateway.unlock(device, Phone.SIM);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        Phone.tick();
        assertFalse(LegacyRuntime.view.lockedSims.contains(0));
    }

    @Test
    public void expiredJobSendsNothingAndIsReported() throws Exception {
        // A negative ttl sets expiresAt one second in the past, so the app must reject the job
        // before any send.
        String late = Phone.gateway.queue(device, "+989121234567", "Too late", "message", -1000);
        Phone.tick();
        Phone.settle();
        Phone.run(() -> { LegacyRuntime.uploadTick(); return null; });
        assertNull(modem().getLastSentMultipartTextMessageParams());
        assertEquals("command_expired_before_dispatch", Phone.gateway.result(late).getString("error"));
    }

    @Test
    public void debugBuildGivesSyntheticReceiptsUnlessRealSmsIsOn() throws Exception {
        // With this config nothing reaches the modem, yet the gateway sees the job delivered with
        // two delivered parts, one per part of LONG.
        LegacyRuntime.configure(context, new LegacyConfig(Phone.gateway.url(), "", "android4", "0.1.4", 14, 20,
                true, false, false));
        String job = Phone.gateway.queue(device, "+989121234567", LONG, "message", 600_000);
        Phone.tick();
        Phone.settle();
        Phone.run(() -> { LegacyRuntime.uploadTick(); return null; });
        assertNull(modem().getLastSentMultipartTextMessageParams());
        assertEquals("delivered", Phone.gateway.result(job).getString("status"));
        assertEquals(2, Phone.gateway.result(job).getInt("deliveredParts"));

        // Changing only the eighth argument to true makes the next job go to the real modem again.
        LegacyRuntime.configure(context, new LegacyConfig(Phone.gateway.url(), "", "android4", "0.1.4", 14, 20,
                true, true, false));
        Phone.gateway.queue(device, "+989127654321", "Hello", "message", 600_000);
        // The 1500 ms advance clears the send gap left by the first job, without which this tick
        // would hold the job.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        Phone.tick();
        Phone.settle();
        assertEquals("+989127654321", modem().getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void returningNetworkResumesDeferredResults() throws Exception {
        String job = Phone.gateway.queue(device, "+989121234567", "Hello", "message", 600_000);
        Phone.tick();
        Phone.settle();
        // Deferring the job before the radio answers keeps its result from uploading, so the
        // gateway still reports zero sent parts.
        Phone.run(() -> { LegacyRuntime.store.defer(job); return null; });
        answer(Activity.RESULT_OK, false);
        assertEquals("deferred for a minute", 0, Phone.gateway.result(job).getInt("sentParts"));
        // A network change must resume the deferred upload without waiting out the deferral.
        LegacyRuntime.networkChanged();
        Phone.settle();
        assertEquals(1, Phone.gateway.result(job).getInt("sentParts"));
    }

    @Test
    public void commandAfterRebootWaitsForServerClockAndExpiresOrSeesSimChange() throws Exception {
        JSONObject root = new JSONObject(), account = Phone.run(() -> LegacyRuntime.store.active());
        JSONObject job = new JSONObject().put("id", "5f0c3c8e-8a43-4a3f-9d1e-2f1b6f7d2a10")
                .put("expiresAt", Protocol.iso(1_000_000L));
        String claim = CommandState.claim(root, account);
        // Until a reply is recorded, claiming again returns the same id, so a retried request
        // after a lost reply cannot take a second job.
        assertEquals("a lost reply claims again with the same id", claim, CommandState.claim(root, account));
        // Received at server time 940_000 and local clock 5_000 on boot-1, leaving 60_000 ms, so
        // the command expires at local 65_000: 64_999 passes and 65_000 is rejected, while a
        // different SIM is refused at any time.
        CommandState.received(root, claim, account, job, "sim-a", 940_000L, 5_000L, "boot-1");
        assertFalse(root.has("claim"));
        JSONObject command = CommandState.pending(root).get(0);
        assertNull(CommandState.rejection(command, account, "sim-a", 64_999L, "boot-1"));
        assertEquals("sim_changed_before_dispatch", CommandState.rejection(command, account, "sim-b", 6_000L, "boot-1"));
        assertEquals("command_expired_before_dispatch", CommandState.rejection(command, account, "sim-a", 65_000L, "boot-1"));

        // On another boot the old local clock means nothing, so the command needs a new server
        // clock and, until it has one, is treated as expired even at local 100.
        assertTrue(CommandState.needsClock(command, "boot-2"));
        assertEquals("command_expired_before_dispatch", CommandState.rejection(command, account, "sim-a", 100L, "boot-2"));
        // Anchoring server 990_000 at local 100 makes now = 990_000 + (5_100 - 100) = 995_000, and
        // the remaining 10_000 ms end at local 10_100, so 10_099 passes and 10_100 is rejected.
        CommandState.anchor(command, 990_000L, 100L, "boot-2");
        assertFalse(CommandState.needsClock(command, "boot-2"));
        assertEquals(995_000L, CommandState.now(command, 5_100L, "boot-2"));
        assertNull(CommandState.rejection(command, account, "sim-a", 10_099L, "boot-2"));
        assertEquals("command_expired_before_dispatch", CommandState.rejection(command, account, "sim-a", 10_100L, "boot-2"));
    }

    @Test
    public void journalCountsEachReceiptOnceAndOnlySendFailuresLock() throws Exception {
        JSONObject account = Phone.run(() -> LegacyRuntime.store.active());
        JSONObject job = Journal.begin(new JSONObject().put("id", "a").put("localSimReference", "sim"), account, 2, 0);
        // The identical call again returns false, so a duplicated receipt is counted once; the
        // call differing only in the value 1 is new and completes both parts, giving status sent.
        assertTrue(Journal.callback(job, "sent", 2, 1, false, 0, "", "t"));
        assertFalse("a repeated receipt", Journal.callback(job, "sent", 2, 1, false, 0, "", "t"));
        assertTrue(Journal.callback(job, "sent", 2, 1, false, 1, "", "t"));
        assertEquals("sent", job.getString("status"));
        long revision = job.getLong("revision");
        // An acknowledgement for an older revision must not clear pending, since a newer change
        // has not reached the server yet.
        Journal.acknowledge(job, revision - 1);
        assertTrue("an older revision's ack", job.getBoolean("pending"));
        Journal.acknowledge(job, revision);
        assertFalse(job.getBoolean("pending"));
        // A failed delivery report gives delivery_failed, matching the gateway's rule that
        // delivery_ errors never lock a SIM.
        assertTrue(Journal.callback(job, "delivery", 2, 0, false, 1, "failed", "t"));
        assertEquals("delivery_failed", job.getString("error"));
        assertFalse("a failed delivery never locks", SendQuarantine.failed(job));
        assertFalse("nothing follows a failure", Journal.callback(job, "delivery", 2, 1, false, 0, "", "t"));

        JSONObject other = Journal.begin(new JSONObject().put("id", "b"), account, 1, 0);
        // A radio_off error on a sent receipt is a send failure and locks, unless the job's
        // purpose is sim_test, which the gateway also exempts.
        assertTrue(Journal.callback(other, "sent", 1, 0, false, 0, "radio_off", "t"));
        assertTrue(SendQuarantine.failed(other));
        JSONObject test = Journal.begin(new JSONObject().put("id", "c").put("purpose", "sim_test"), account, 1, 0);
        Journal.callback(test, "sent", 1, 0, false, 0, "radio_off", "t");
        assertFalse(SendQuarantine.failed(test));
    }
}
