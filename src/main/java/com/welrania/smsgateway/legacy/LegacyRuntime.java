/*
 * Runs the device side of an SMS gateway from process-wide static state that configure must fill
 * before any other call. tick runs on the single network thread: it drains receipts into the
 * store, publishes a fresh Snapshot for readers, dispatches at most one saved command, sends a
 * heartbeat when due or changed, refreshes the profile, and finally claims the next job from the
 * server. uploadTick runs on its own thread and posts pending results and verification
 * observations. kick and kickUploads coalesce repeated wake-ups into one queued run each, and fake
 * feeds synthetic receipts from a third thread.
 */
package com.welrania.smsgateway.legacy;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LegacyRuntime {
    /**
     * Built whole by publish or publishUnavailable and then assigned to view, so a reader of view
     * gets one consistent set of values from a single pass.
     */
    static final class Snapshot {
        boolean loggedIn, connected, enabled, cpuAwake, secureSetup; String email = "", device = "", reason = "";
        int backlog, commands;
        List<SimAccess.Line> sims = new ArrayList<>();
        Set<Integer> lockedSims = new HashSet<>();
        List<String> reasons = new ArrayList<>();
        JSONObject profile;
    }
    /**
     * Null until configure runs; tick and uploadTick bail out on a null config, but most other
     * methods dereference these fields directly.
     */
    static Context context; static LegacyConfig config; static SecureStore store; static ReceiptInbox inbox;
    static SafeLog log; static LegacyHttp http;
    /**
     * tick and refresh both run here, so snapshot building, dispatch and claiming never overlap
     * each other.
     */
    static final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
    static final ExecutorService receipts = Executors.newSingleThreadExecutor();
    /**
     * Uploads have their own thread so posting results is not delayed behind heartbeats, profile
     * fetches or claims on the network thread.
     */
    static final ScheduledExecutorService uploads = Executors.newSingleThreadScheduledExecutor();
    static volatile Snapshot view = new Snapshot();
    /**
     * wake is cleared when the task starts, so a kick during a running tick queues one more tick;
     * uploadWake is cleared only after uploadTick ends, so kicks during an upload are dropped.
     */
    private static final AtomicBoolean uploadWake = new AtomicBoolean(), wake = new AtomicBoolean();
    /**
     * Values come from SystemClock.elapsedRealtime in milliseconds, and 0 means the step has not
     * happened yet.
     */
    private static long lastDispatch, lastProfile, lastObservation;
    /**
     * Volatile because networkChanged resets it to 0, which forces the next tick to send a
     * heartbeat.
     */
    private static volatile long lastHeartbeat;
    /**
     * The sims array plus the sendReadiness object of the last heartbeat sent, used to detect
     * changes between the 30 second heartbeats.
     */
    private static String heartbeatFingerprint = "";
    private static String lastAccount = "";
    /**
     * Holds the last logged fault so a repeated identical failure logs operation_failed once;
     * connected clears it.
     */
    private static String lastFault = "";
    /**
     * Set on login; while true, tick reports sending as disabled and dispatchSaved holds every
     * command.
     */
    volatile static boolean stopRequested;
    // Set when connectivity returns so the next upload tick resumes stored results first.
    private static volatile boolean resumeResults;
    // API reachability is proven by a real HTTP exchange, never by Android's generic network flag.
    static volatile long lastContact; static volatile String failure = ""; static volatile JSONObject profile;
    public static void configure(Context c, LegacyConfig value) {
        // The application context is kept because these statics outlive any single Activity or
        // Service.
        context = c.getApplicationContext(); config = value; store = new SecureStore(context);
        inbox = new ReceiptInbox(context); log = new SafeLog(context); http = new LegacyHttp(context, value);
    }
    static boolean available() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline.
        NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo(); return active != null && active.isConnected();
    }
    static void start(Context c) {
        // The service is started only when a config is present and it supports the running SDK
        // level.
        if (config != null && config.supports(Build.VERSION.SDK_INT))
            c.startService(new Intent(c, LegacyService.class));
    }
    static void kick() { if (wake.compareAndSet(false, true)) network.execute(() -> { wake.set(false); tick(); }); }
    static void kickUploads() {
        if (uploadWake.compareAndSet(false, true)) uploads.execute(() -> {
            try { uploadTick(); } finally { uploadWake.set(false); }
        });
    }
    /**
     * When the network returns, lastHeartbeat is zeroed so the next tick sends a heartbeat at
     * once, and stored results are resumed before the next upload.
     */
    static void networkChanged() {
        boolean available = available();
        log.connection("network", available, "no_network");
        if (available) { lastHeartbeat = 0; resumeResults = true; log.event("network_retry_wakeup", ""); kickUploads(); kick(); }
        else { failure = "no_network"; kick(); }
    }
    static void uploadTick() {
        // Uploads are skipped while a system key must still be chosen or the device is offline.
        if (config == null || store.keys.needsSelection() || !available()) return;
        PowerManager.WakeLock lock = null;
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The 35 second timeout outlasts the 25 second upload budget in flush, so the lock
            // cannot be held forever if release is missed.
            if (power != null) { lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelraNiaLegacy:results"); lock.acquire(35000); }
            // The flag is consumed here, so results are resumed once per connectivity return.
            if (resumeResults) { store.resumeResults(); resumeResults = false; }
            // Draining first turns receipts that have just arrived into pending results that this
            // same flush can post.
            inbox.drain(store); flush();
        } catch (Exception e) { failed(e); }
        finally { if (lock != null && lock.isHeld()) lock.release(); }
    }
    /**
     * lastContact feeds the 90 second freshness window that publish uses for the connected flag.
     */
    static void connected() { lastContact = SystemClock.elapsedRealtime(); failure = ""; lastFault = ""; log.connection("api", true, ""); }
    /**
     * secure_state_unavailable still becomes the failure reason but is not logged as an API
     * outage; operation_failed is logged only when the fault text changes.
     */
    static void failed(Exception e) { String reason = LegacyHttp.reason(e); failure = reason; if (!"secure_state_unavailable".equals(reason)) log.connection("api", false, reason); String fault = LegacyHttp.fault(e); if (!fault.equals(lastFault)) { log.event("operation_failed", fault); lastFault = fault; } }
    static void refresh() {
        // Queued on the network thread so a refresh never builds a snapshot at the same time as
        // tick.
        network.execute(() -> {
            try { publish(store.active()); }
            catch (Exception e) { failure = LegacyHttp.reason(e); publishUnavailable(); }
        });
    }
    /**
     * Minimal snapshot for when the store cannot be read: only the failure reason and the
     * key-selection flag are filled.
     */
    private static void publishUnavailable() {
        Snapshot s = new Snapshot(); s.reason = failure; s.secureSetup = store.keys.needsSelection(); view = s;
    }
    private static void publish(JSONObject account) throws Exception {
        Snapshot s = new Snapshot(); s.device = SimAccess.androidId(context);
        s.secureSetup = store.keys.needsSelection();
        s.loggedIn = account != null; s.email = account == null ? "" : account.optString("email");
        s.enabled = store.enabled(); s.backlog = store.backlog(); s.commands = store.commandCount(); s.cpuAwake = LegacyService.cpuAwake();
        s.reason = failure;
        // Connected needs an account, network, no recorded failure and contact within 90000 ms;
        // with lastContact at 100000, a check at 189999 shows connected and one at 190000 does
        // not.
        s.connected = account != null && available() && failure.length() == 0 && lastContact > 0 &&
            SystemClock.elapsedRealtime() - lastContact < 90000;
        s.sims = SimAccess.lines(context, config);
        s.reasons = SimAccess.reasons(context, config, s.enabled, store.consent(), s.sims,
            store.capacity(http.now()) && inbox.count() < 100);
        // simLocked is queried by line id, but lockedSims records the line's slot.
        s.profile = profile; if (account != null) for (SimAccess.Line l : s.sims) if (store.simLocked(account, l.id)) s.lockedSims.add(l.slot);
        view = s;
    }
    /**
     * Admin login, an enrollment invite that expires in 10 minutes, and device enrollment run in
     * order; only the device credential is kept, and the admin token is always logged out
     * afterwards.
     */
    static void login(String email, String password) throws Exception {
        // Outside debug builds, login is refused unless real SMS sending is configured.
        if (!config.debug && !config.realSms) throw new SecurityException("real_transport_disabled");
        // Runs before any request, so a failure here throws before the server is contacted.
        store.keys.material();
        Protocol.requireEndpoint(config.baseUrl, config.debug, config.testHttp);
        JSONObject admin = null;
        try {
            admin = http.request(config.baseUrl, "/admin/auth/login", "POST",
                new JSONObject().put("email", email.trim()).put("password", password), null, null);
            JSONObject user = admin.getJSONObject("user"); String organization = user.optString("organizationId");
            if (!Protocol.uuid(organization)) throw new SecurityException("organization_required");
            String name = Build.MANUFACTURER + " " + Build.MODEL + " [" + config.variant + "]";
            // The device name is cut to 100 characters before it is sent.
            if (name.length() > 100) name = name.substring(0, 100);
            JSONObject invite = http.request(config.baseUrl, "/admin/device-enrollments", "POST",
                new JSONObject().put("organizationId", organization).put("deviceName", name).put("expiresInMinutes", 10),
                null, admin.getString("token"));
            JSONObject enrolled = http.request(config.baseUrl, "/devices/enroll", "POST",
                new JSONObject().put("enrollmentToken", invite.getString("enrollmentToken"))
                    .put("installationId", SimAccess.installationId(context)).put("appVersion", config.wireVersion())
                    .put("sendReadinessVersion", 1), null, null);
            JSONObject session = new JSONObject().put("base", config.baseUrl).put("userId", user.getString("id"))
                .put("organizationId", organization).put("deviceId", enrolled.getString("id"))
                .put("credential", enrolled.getString("credential")).put("email", email.trim());
            // Zeroing the timers and clearing lastAccount makes the next tick treat this as an
            // account switch and send a heartbeat and fetch the profile at once.
            store.login(session); stopRequested = true; profile = null; lastHeartbeat = 0; lastProfile = 0; lastAccount = "";
            failure = ""; connected(); publish(session); start(context); log.event("account_connected", "variant=" + config.variant);
        } finally {
            // Logout runs whenever admin login succeeded, even if a later step threw; logout
            // errors are swallowed so they cannot hide the original exception.
            if (admin != null) try {
                http.request(config.baseUrl, "/admin/auth/logout", "POST", new JSONObject(), null,
                    admin.getString("token"));
            } catch (Exception ignored) {}
        }
    }
    private static JSONObject heartbeat(JSONObject account, List<SimAccess.Line> sims, List<String> reasons) throws Exception {
        JSONArray simArray = new JSONArray(); for (SimAccess.Line l : sims) simArray.put(l.wire());
        JSONObject body = new JSONObject().put("appVersion", config.wireVersion())
            .put("androidVersion", Build.VERSION.RELEASE).put("androidId", SimAccess.androidId(context))
            .put("sims", simArray).put("sendReadiness", new JSONObject().put("version", 1)
                .put("ready", reasons.isEmpty()).put("reasons", new JSONArray(reasons)));
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
        body.put("dispatchState", new JSONObject().put("version", 1).put("pendingCommands", store.commandCount())
            .put("pendingResults", store.backlog()).put("activeSubmissions", store.busy(http.now()) ? 1 : 0)
            .put("batteryExempt", true).put("cpuAwake", LegacyService.cpuAwake()).put("realtimeConnected", false));
        // Only a Wi-Fi active network is reported as wifi; any other type, and no active network,
        // is reported as cellular.
        body.put("networkType", active != null && active.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cellular");
        // Registering a null receiver for the sticky battery broadcast returns its last Intent
        // without subscribing.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer math truncates and the result is capped at 100, so level 45 with scale 50
            // gives 90.
            if (level >= 0 && scale > 0) body.put("batteryPercent", Math.min(100, level * 100 / scale));
        }
        // A preferred slot is sent only when exactly one SIM line is present.
        if (sims.size() == 1) body.put("preferredSimSlot", sims.get(0).slot);
        return body;
    }
    private static void flush() throws Exception {
        // Each result goes to the account that owns it, whether active or historical.
        long started = SystemClock.elapsedRealtime();
        for (JSONObject result : store.pending()) {
            // Checked before each result, so once 25 seconds have passed the remaining results
            // stay pending for a later pass.
            if (SystemClock.elapsedRealtime() - started >= 25000) { log.event("upload_budget_reached", ""); break; }
            JSONObject owner = store.account(result.getString("account"));
            // A result whose account can no longer be found is deferred, not dropped.
            if (owner == null) { store.defer(result.getString("id")); continue; }
            try {
                JSONObject response = http.request(owner.getString("base"), "/device-jobs/" + result.getString("id") + "/result",
                    "POST", Journal.wire(result), owner.getString("credential"), null);
                if (response != null && response.optBoolean("retryAccepted"))
                    log.event("send_retry_accepted", "original_attempt_retired=1");
                // The ack carries the result's revision along with its id.
                store.ack(result.getString("id"), result.getLong("revision")); log.event("result_acknowledged", "status=" + result.getString("status"));
            }
            catch (Exception e) {
                // A failed post defers the result; only a failure for the active account changes
                // the shown connection state.
                store.defer(result.getString("id"));
                if (store.activeIs(owner)) failed(e); else log.event("historical_result_deferred", "reason=" + LegacyHttp.reason(e));
                // A LegacyHttp.Failure moves on to the next result, while any other exception ends
                // the pass.
                if (e instanceof LegacyHttp.Failure) continue; break;
            }
        }
        // Verification observations are posted only for the active account.
        JSONObject account = store.active(); if (account == null) return;
        for (JSONObject observation : store.verification(http.now())) {
            try {
                JSONObject response = http.request(account.getString("base"), "/devices/" + account.getString("deviceId") + "/inbound-sms",
                    "POST", observation.getJSONObject("body"), account.getString("credential"), null);
                // A reply without both handled and verified throws, so the observation stays
                // stored and the loop stops until the next pass.
                if (response == null || !response.has("handled") || !response.has("verified"))
                    throw new IOException("verification_ack_missing");
                // Any complete acknowledgement retires the observation, verified or not.
                store.ackVerification(observation.getJSONObject("body").getString("idempotencyKey"));
                log.event("verification_acknowledged", "accepted=" + (response.optBoolean("verified") ? 1 : 0));
            } catch (Exception e) { failed(e); break; }
        }
    }
    private static int sendDelay() {
        // The profile can only lengthen the gap between sends: sendDelayMs 800 gives 1500, 3000
        // gives 3000.
        return profile == null || profile.optJSONObject("limits") == null ? 1500 :
            Math.max(1500, profile.optJSONObject("limits").optInt("sendDelayMs", 1500));
    }
    // Returns true whenever a saved command holds this handler, so later commands
    // wait behind it instead of being dispatched first.
    private static boolean dispatchSaved(JSONObject account, List<SimAccess.Line> sims,
                                         List<String> reasons) throws Exception {
        for (JSONObject command : store.commands()) {
            JSONObject job = command.getJSONObject("job"); String id = job.getString("id");
            // A command whose job is already recorded in the store is a duplicate and is
            // discarded.
            if (store.job(id) != null) { store.removeCommand(id); log.event("duplicate_command_ignored", ""); continue; }
            // Commands owned by another account are left in the store for when that account is
            // active.
            if (!CommandState.belongs(command, account)) continue;
            Protocol.verifyAuthenticity(job, account);
            job.put("localSimReference", SimAccess.identity(sims, job.getInt("simSlot")));
            // After a reboot the command's timing needs server time again; a heartbeat is sent and
            // the clock version is compared to see whether its response updated the clock.
            if (CommandState.needsClock(command, CommandBoot.marker())) {
                if (!available()) {
                    log.connection("command_clock", false, "reboot_requires_server_clock");
                    return true;
                }
                long clockVersion = http.clockVersion();
                http.request(account.getString("base"), "/devices/" + account.getString("deviceId") + "/heartbeat",
                    "POST", heartbeat(account, sims, reasons), account.getString("credential"), null);
                if (http.clockVersion() == clockVersion) {
                    log.connection("command_clock", false, "server_clock_missing");
                    return true;
                }
                // The command is anchored to the fresh server time and the current
                // elapsedRealtime, replacing the loaded copy.
                command = store.anchorCommand(id, http.now(), SystemClock.elapsedRealtime());
                log.connection("command_clock", true, ""); connected();
            }
            long acceptedAt = CommandState.now(command, SystemClock.elapsedRealtime(), CommandBoot.marker());
            String rejection = CommandState.rejection(command, account, SimAccess.reference(sims, job.getInt("simSlot")),
                SystemClock.elapsedRealtime(), CommandBoot.marker());
            // SIM test jobs are exempt from the SIM lock check.
            if (rejection == null && !"sim_test".equals(job.optString("purpose")) &&
                store.simLocked(account, SimAccess.identity(sims, job.getInt("simSlot"))))
                rejection = "sim_locked_before_dispatch";
            if (rejection != null) {
                store.rejectCommand(job, account, rejection, acceptedAt);
                log.event("command_not_dispatched", "reason=" + rejection);
                // A rejected command becomes a stored result, uploads are woken to report it, and
                // the loop goes on to the next command.
                kickUploads(); continue;
            }
            // Any unmet send condition holds this command by returning true, so later commands
            // cannot overtake it.
            if (!reasons.isEmpty() || store.busy(http.now()) ||
                SystemClock.elapsedRealtime() - lastDispatch < sendDelay() ||
                !store.activeIs(account) || !store.enabled() || !store.consent() || stopRequested) return true;
            Protocol.verify(job, account, acceptedAt);
            ArrayList<String> parts = SimAccess.parts(job.getString("body"));
            // A body that splits into no parts or more than 100 throws, which aborts the tick
            // through failed.
            if (parts.isEmpty() || parts.size() > 100) throw new SecurityException("invalid_parts");
            // When begin refuses the job, the command is removed and not sent.
            if (!store.begin(job, account, parts.size(), acceptedAt)) { store.removeCommand(id); continue; }
            // The command is removed only after begin has recorded the job, so the send always has
            // a durable record.
            store.removeCommand(id);
            JSONObject durable = store.job(id); lastDispatch = SystemClock.elapsedRealtime();
            try {
                // deadline is compared against elapsedRealtime, the same clock the command state
                // uses.
                if (SystemClock.elapsedRealtime() >= command.getLong("deadline"))
                    throw new SimAccess.NotDispatched("command_expired_before_dispatch");
                boolean synthetic = config.debug && !config.realSms;
                // Any exception other than NotDispatched marks the submission uncertain, since the
                // modem may already have taken the message.
                if (synthetic) fake(durable); else SimAccess.send(context, job, durable, sims, command.getLong("deadline")); store.submitted(id, false);
                log.event("modem_submission", "parts=" + parts.size() + " synthetic=" + (synthetic ? 1 : 0));
            }
            catch (SimAccess.NotDispatched none) { store.notDispatched(id, none.reason); log.event("command_not_dispatched", "reason=" + none.reason); }
            catch (Exception e) { store.submitted(id, true); log.event("submission_uncertain", "reason=" + LegacyHttp.reason(e)); }
            // At most one command is sent per call.
            kickUploads(); return true;
        }
        return false;
    }
    static void tick() {
        if (config == null || !config.supports(Build.VERSION.SDK_INT)) return;
        // Without a chosen system key nothing else runs, and readers see the select_system_key
        // reason.
        if (store.keys.needsSelection()) { failure = "select_system_key"; publishUnavailable(); return; }
        PowerManager.WakeLock lock = null;
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (power != null) { lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelraNiaLegacy:sync"); lock.acquire(35000); }
            LegacyService.refreshCpuLock();
            // log.touch runs at most once every 30 seconds.
            long now = SystemClock.elapsedRealtime(); if (now - lastObservation > 30000) { log.touch(); lastObservation = now; }
            JSONObject account = store.active(); inbox.drain(store);
            boolean available = available(); log.connection("network", available, "no_network");
            if (!available) { failure = "no_network"; }
            kickUploads();
            // With no account, a logged-out snapshot is published and the service is idled once no
            // results, receipts or commands remain.
            if (account == null) { publish(null); if (store.backlog() == 0 && inbox.count() == 0 && store.commandCount() == 0) LegacyService.idle(); return; }
            // Force an immediate identity, profile, and readiness heartbeat after an account switch.
            String newAccount = Protocol.accountKey(account);
            if (!newAccount.equals(lastAccount)) { lastHeartbeat = 0; lastProfile = 0; lastContact = 0; lastAccount = newAccount; }
            List<SimAccess.Line> sims = SimAccess.lines(context, config);
            // stopRequested counts as disabled when the send readiness reasons are computed.
            boolean enabled = store.enabled() && !stopRequested, consent = store.consent();
            boolean inboxOpen = store.capacity(http.now()) && inbox.count() < 100;
            List<String> reasons = SimAccess.reasons(context, config, enabled, consent, sims, inboxOpen);
            // Saved commands are dispatched even while offline, since dispatchSaved makes its own
            // availability checks.
            boolean dispatched = dispatchSaved(account, sims, reasons); publish(account);
            // Offline ticks stop here, after local dispatch and publishing.
            if (!available) return;
            JSONObject body = heartbeat(account, sims, reasons); String fingerprint = body.getJSONArray("sims").toString() + body.getJSONObject("sendReadiness").toString();
            // now is read early in the tick, so a 30 second interval is measured from that moment;
            // a changed fingerprint or a zeroed lastHeartbeat sends at once.
            boolean changed = now - lastHeartbeat >= 30000 || !fingerprint.equals(heartbeatFingerprint) || lastHeartbeat == 0;
            if (changed) { http.request(account.getString("base"), "/devices/" + account.getString("deviceId") + "/heartbeat",
                    "POST", body, account.getString("credential"), null); lastHeartbeat = SystemClock.elapsedRealtime();
                heartbeatFingerprint = fingerprint; connected(); log.connection("readiness", reasons.isEmpty(), reasons.isEmpty() ? "" : reasons.get(0)); }
            // The profile is fetched at most every 15 seconds unless none has been fetched yet.
            if (now - lastProfile >= 15000 || profile == null) {
                JSONObject reply = http.request(account.getString("base"), "/devices/" + account.getString("deviceId") + "/profile",
                        "GET", null, account.getString("credential"), null);
                // Only usage, wallet, limits and the device SIM list are kept from the reply.
                profile = new JSONObject().put("usage", reply.optJSONObject("usage"))
                    .put("wallet", reply.optJSONObject("wallet")).put("limits", reply.optJSONObject("limits"))
                    .put("device", new JSONObject().put("sims", reply.getJSONObject("device").optJSONArray("sims")));
                store.observeSims(account, reply.getJSONObject("device").optJSONArray("sims")); lastProfile = SystemClock.elapsedRealtime(); connected();
            }
            publish(account);
            // A job is claimed only when nothing was dispatched this tick, no send failure is
            // pending, the device is ready and idle, and the send delay has passed.
            if (dispatched || store.sendFailurePending(account) || !reasons.isEmpty() || store.busy(http.now()) || SystemClock.elapsedRealtime() - lastDispatch < sendDelay()) return;
            // The claim request id is taken from the store before contacting the server.
            String claim = store.claimRequest(account);
            JSONObject job = http.request(account.getString("base"), "/device-jobs/next", "POST",
                new JSONObject().put("deviceId", account.getString("deviceId")).put("claimRequestId", claim), account.getString("credential"), null);
            connected();
            // Empty replies give a null identity, and receive is still called with the null job.
            String identity = job == null ? null : SimAccess.reference(sims, job.optInt("simSlot"));
            // The claimed job is stored before it is dispatched.
            store.receive(claim, account, job, identity, http.now(), SystemClock.elapsedRealtime());
            if (job != null) {
                log.event("command_saved", "remainingMs=" + Math.max(0, Protocol.parseTime(job.getString("expiresAt")) - http.now()));
                // SIM lines are re-read before dispatching the newly saved job.
                dispatchSaved(account, SimAccess.lines(context, config), reasons); publish(account);
            }
        } catch (Exception e) {
            failed(e);
            // If even publishing fails, the minimal unavailable snapshot is shown instead.
            try { publish(store.active()); } catch (Exception ignored) { publishUnavailable(); }
        } finally { if (lock != null && lock.isHeld()) lock.release(); }
    }
    private static void fake(JSONObject job) throws Exception {
        if (!config.debug || config.realSms) throw new SecurityException("synthetic_transport_not_allowed");
        receipts.execute(() -> {
            try {
            for (int part = 0; part < job.getInt("parts"); part++) for (boolean delivery : new boolean[]{false, true}) {
                ReceiptInbox.Event event = new ReceiptInbox.Event();
                event.id = job.getString("id"); event.token = job.getString("token"); event.part = part;
                event.total = job.getInt("parts"); event.delivery = delivery; event.outcome = 1;
                event.error = ""; event.at = http.now(); inbox.add(event);
            }
            kickUploads(); kick();
            } catch (Exception e) { log.event("synthetic_callback_failed", "reason=" + LegacyHttp.reason(e)); }
        });
    }
}
