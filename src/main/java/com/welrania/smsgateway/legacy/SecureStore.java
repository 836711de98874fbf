/*
 * Holds the app's whole persistent state as one JSON tree, encrypted with CryptoBox under
 * SystemKeys material and cached in memory after the first load. Every public method is
 * synchronized and starts from load(). Simple edits mutate the cached tree and call save(), while
 * multi-step edits work on a copy that goes through commit(). The tree holds the active account,
 * known accounts, commands, the job journal, send locks and a verification queue, with size caps
 * enforced by begin, capacity and addVerification.
 */
package com.welrania.smsgateway.legacy;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SecureStore {
    final SystemKeys keys;
    private final File file;
    private JSONObject root;
    /**
     * Time of the last prune triggered from capacity, used to limit those prunes to one per
     * minute.
     */
    private long lastPrune;

    SecureStore(Context c) {
        file = new File(c.getFilesDir(), "legacy-state.enc");
        keys = new SystemKeys(c);
    }

    /**
     * A missing file yields a fresh version-1 tree that is cached but not written until a later
     * save; any other version aborts with SecurityException.
     */
    private JSONObject load() throws Exception {
        if (root == null) {
            byte[] key = keys.material();
            JSONObject loaded = file.exists() ? new JSONObject(new String(CryptoBox.decrypt(PrivateFiles.read(file, 8 * 1024 * 1024), key), Protocol.UTF8))
                    : new JSONObject().put("version", 1).put("accounts", new JSONObject()).put("jobs", new JSONObject())
                    .put("verification", new JSONArray()).put("enabled", false).put("consent", false);
            if (loaded.getInt("version") != 1) throw new SecurityException("unknown_store_version");
            root = loaded;
        }
        return root;
    }

    private void save() throws Exception {
        PrivateFiles.write(file, CryptoBox.encrypt(root.toString().getBytes(Protocol.UTF8), keys.material(), new Entropy()));
    }

    /**
     * Writes the candidate tree first and replaces the cache only after the write returns, so a
     * throwing write leaves the previously loaded state in memory.
     */
    private void commit(JSONObject next) throws Exception {
        PrivateFiles.write(file, CryptoBox.encrypt(next.toString().getBytes(Protocol.UTF8), keys.material(), new Entropy()));
        root = next;
    }

    /**
     * Deep-copies through a JSON round trip, so callers and candidate trees never share objects
     * with the cache.
     */
    static JSONObject copy(JSONObject value) throws Exception {
        return value == null ? null : new JSONObject(value.toString());
    }

    synchronized JSONObject active() throws Exception {
        return copy(load().optJSONObject("active"));
    }

    synchronized boolean enabled() throws Exception {
        return load().optBoolean("enabled");
    }

    synchronized boolean consent() throws Exception {
        return load().optBoolean("consent");
    }

    /**
     * Turning on also records consent; turning off leaves consent as it was.
     */
    synchronized void enable(boolean value) throws Exception {
        load().put("enabled", value);
        if (value) root.put("consent", true);
        save();
    }

    /**
     * Replaces the active account, drops its commands and claim, and resets enabled and consent,
     * so a new login must be re-enabled. The payload is also kept under its account key.
     */
    synchronized void login(JSONObject payload) throws Exception {
        load().put("active", payload).put("enabled", false).put("consent", false);
        root.put("commands", new JSONObject());
        root.remove("claim");
        root.getJSONObject("accounts").put(Protocol.accountKey(payload), payload);
        save();
    }

    synchronized void logout() throws Exception {
        load().remove("active");
        root.remove("claim");
        root.put("commands", new JSONObject()).put("enabled", false).put("consent", false);
        save();
    }

    synchronized JSONObject account(String key) throws Exception {
        return copy(load().getJSONObject("accounts").optJSONObject(key));
    }

    /**
     * Matches both the account key and the exact credential, so the same account with a different
     * credential does not count as active.
     */
    synchronized boolean activeIs(JSONObject payload) throws Exception {
        JSONObject active = load().optJSONObject("active");
        return active != null && Protocol.accountKey(active).equals(Protocol.accountKey(payload))
                && active.getString("credential").equals(payload.getString("credential"));
    }

    synchronized JSONObject job(String id) throws Exception {
        return copy(load().getJSONObject("jobs").optJSONObject(id));
    }

    synchronized String claimRequest(JSONObject request) throws Exception {
        JSONObject next = copy(load());
        String nonce = CommandState.claim(next, request);
        commit(next);
        return nonce;
    }

    synchronized void receive(String claimId, JSONObject account, JSONObject job, String simReference,
            long server, long elapsed) throws Exception {
        JSONObject next = copy(load());
        CommandState.received(next, claimId, account, job, simReference, server, elapsed, CommandBoot.marker());
        commit(next);
    }

    synchronized List<JSONObject> commands() throws Exception {
        return CommandState.pending(load());
    }

    synchronized int commandCount() throws Exception {
        return CommandState.commands(load()).length();
    }

    synchronized void removeCommand(String id) throws Exception {
        JSONObject next = copy(load());
        CommandState.commands(next).remove(id);
        commit(next);
    }

    synchronized JSONObject anchorCommand(String id, long server, long elapsed) throws Exception {
        JSONObject next = copy(load());
        JSONObject command = CommandState.commands(next).getJSONObject(id);
        CommandState.anchor(command, server, elapsed, CommandBoot.marker());
        commit(next);
        return copy(command);
    }

    /**
     * A job that already exists is left untouched; otherwise a not-dispatched job is journaled and
     * may set a send lock. Either way the command is removed.
     */
    synchronized void rejectCommand(JSONObject command, JSONObject request, String reason, long now) throws Exception {
        JSONObject next = copy(load());
        JSONObject jobs = next.getJSONObject("jobs");
        String id = command.getString("id");
        if (!jobs.has(id)) {
            JSONObject job = Journal.begin(command, request, 1, now);
            Journal.notDispatched(job, reason);
            jobs.put(id, job);
            SendQuarantine.record(next, job);
        }
        CommandState.commands(next).remove(id);
        commit(next);
    }

    /**
     * Returns false for a duplicate command id without writing. Otherwise it refuses when the
     * request no longer matches the active, enabled, consented account, and, after pruning,
     * refuses once 4000 jobs are held.
     */
    synchronized boolean begin(JSONObject command, JSONObject request, int parts, long now) throws Exception {
        JSONObject jobs = load().getJSONObject("jobs");
        if (jobs.has(command.getString("id"))) return false;
        if (!activeIs(request) || !enabled() || !consent()) throw new SecurityException("account_or_operation_changed");
        prune(now);
        if (jobs.length() >= 4000) throw new IllegalStateException("receipt_backlog");
        jobs.put(command.getString("id"), Journal.begin(command, request, parts, now));
        save();
        return true;
    }

    /**
     * An uncertain submission keeps the journal status unchanged but still saves.
     */
    synchronized void submitted(String id, boolean uncertain) throws Exception {
        JSONObject jobs = load().getJSONObject("jobs");
        JSONObject j = jobs.getJSONObject(id);
        if (!uncertain) Journal.report(j, "sent", "dispatch_pending", null);
        save();
    }

    synchronized void notDispatched(String id, String reason) throws Exception {
        JSONObject next = copy(load());
        JSONObject job = next.getJSONObject("jobs").getJSONObject(id);
        Journal.notDispatched(job, reason);
        SendQuarantine.record(next, job);
        commit(next);
    }

    /**
     * Returns false for an unknown job id. A changed callback on a single-path dispatch that
     * leaves the job failed adds a send lock before saving.
     */
    synchronized boolean callback(String id, String type, int total, int outcome, boolean dualDispatch,
            int part, String error, long at) throws Exception {
        JSONObject j = load().getJSONObject("jobs").optJSONObject(id);
        if (j == null) return false;
        boolean changed = Journal.callback(j, type, total, outcome, dualDispatch, part, error, Protocol.iso(at));
        if (changed) {
            if (!dualDispatch && SendQuarantine.failed(j)) SendQuarantine.record(root, j);
            save();
        }
        return changed;
    }

    /**
     * A job with no retryAfter reads as 0 and is always due; at most 30 copies are returned per
     * call, in key iteration order.
     */
    synchronized List<JSONObject> pending() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONObject jobs = load().getJSONObject("jobs");
        for (Iterator<String> it = jobs.keys(); it.hasNext(); ) {
            JSONObject j = jobs.getJSONObject(it.next());
            if (j.optBoolean("pending") && j.optLong("retryAfter") <= System.currentTimeMillis()) {
                out.add(copy(j));
                if (out.size() == 30) break;
            }
        }
        return out;
    }

    /**
     * Holds the job back from pending() for one minute; resumeResults clears every such hold at
     * once.
     */
    synchronized void defer(String id) throws Exception {
        load().getJSONObject("jobs").getJSONObject(id).put("retryAfter", System.currentTimeMillis() + 60_000L);
        save();
    }

    synchronized void resumeResults() throws Exception {
        JSONObject next = copy(load());
        JSONObject jobs = next.getJSONObject("jobs");
        for (Iterator<String> it = jobs.keys(); it.hasNext(); ) jobs.getJSONObject(it.next()).remove("retryAfter");
        commit(next);
    }

    synchronized void ack(String id, long revision) throws Exception {
        Journal.acknowledge(load().getJSONObject("jobs").getJSONObject(id), revision);
        // The quarantine entry is cleared only if it holds this same revision.
        SendQuarantine.acknowledge(root, id, revision);
        save();
    }

    synchronized boolean simLocked(JSONObject request, String hint) throws Exception {
        return SendQuarantine.blocked(load(), request, hint);
    }

    synchronized boolean sendFailurePending(JSONObject request) throws Exception {
        return SendQuarantine.pending(load(), request);
    }

    synchronized void observeSims(JSONObject request, JSONArray sims) throws Exception {
        JSONObject next = copy(load());
        SendQuarantine.observe(next, request, sims);
        commit(next);
    }

    synchronized int backlog() throws Exception {
        int count = 0;
        JSONObject jobs = load().getJSONObject("jobs");
        for (Iterator<String> i = jobs.keys(); i.hasNext(); )
            if (jobs.getJSONObject(i.next()).optBoolean("pending")) count++;
        return count;
    }

    /**
     * Prunes only near the cap (3900 or more jobs) and at least a minute after the last such
     * prune. Capacity then needs under 4000 jobs, under 100 pending jobs and under 100 commands.
     */
    synchronized boolean capacity(long now) throws Exception {
        JSONObject jobs = load().getJSONObject("jobs");
        if (jobs.length() >= 3900 && now - lastPrune > 60_000L) {
            prune(now);
            lastPrune = now;
            save();
        }
        return jobs.length() < 4000 && backlog() < 100 && commandCount() < 100;
    }

    /**
     * True when any job flagged as a submission started within the last minute; a start time in
     * the future does not count.
     */
    synchronized boolean busy(long now) throws Exception {
        JSONObject jobs = load().getJSONObject("jobs");
        for (Iterator<String> i = jobs.keys(); i.hasNext(); ) {
            JSONObject j = jobs.getJSONObject(i.next());
            if (j.optBoolean("submission") && now - j.optLong("started") >= 0
                    && now - j.optLong("started") < 60_000L) return true;
        }
        return false;
    }

    /**
     * Works on the cached tree without saving, so callers persist the result. Example: a
     * non-pending failed job started 8 days before now is dropped, while a sent one survives until
     * 14 days.
     */
    private void prune(long now) throws Exception {
        JSONObject jobs = root.getJSONObject("jobs");
        List<String> drop = new ArrayList<>();
        for (Iterator<String> i = jobs.keys(); i.hasNext(); ) {
            String id = i.next();
            JSONObject j = jobs.getJSONObject(id);
            long age = now - j.optLong("started");
            // Non-pending jobs expire after 14 days when sent, 7 days otherwise.
            long limit = "sent".equals(j.optString("status")) ? 14L * 86_400_000L : 7L * 86_400_000L;
            if (!j.optBoolean("pending") && age > limit) drop.add(id);
        }
        for (String id : drop) jobs.remove(id);
        JSONObject accounts = root.getJSONObject("accounts");
        // Collects the account keys to delete: those that are neither active nor named by any
        // remaining job.
        List<String> keep = new ArrayList<>();
        String active = root.optJSONObject("active") == null ? "" : Protocol.accountKey(root.optJSONObject("active"));
        for (Iterator<String> ai = accounts.keys(); ai.hasNext(); ) {
            String key = ai.next();
            boolean ref = key.equals(active);
            for (Iterator<String> ji = jobs.keys(); ji.hasNext() && !ref; ) ref = key.equals(jobs.getJSONObject(ji.next()).optString("account"));
            if (!ref) keep.add(key);
        }
        // Accounts still referenced by pending commands are not removed.
        for (JSONObject command : CommandState.pending(root)) keep.remove(command.getString("account"));
        for (String key : keep) accounts.remove(key);
    }

    /**
     * The queue is capped at 100 entries and deduplicated by idempotencyKey. Each entry is bound
     * to the account and a hash of its credential, and expires 10 minutes after now.
     */
    synchronized void addVerification(JSONObject request, JSONObject body, long now) throws Exception {
        JSONArray q = load().getJSONArray("verification");
        if (q.length() >= 100) throw new IllegalStateException("verification_backlog");
        for (int i = 0; i < q.length(); i++)
            if (q.getJSONObject(i).getJSONObject("body").getString("idempotencyKey").equals(body.getString("idempotencyKey"))) return;
        q.put(new JSONObject().put("account", Protocol.accountKey(request))
                .put("credentialHash", Protocol.hash(request.getString("credential"))).put("expires", now + 600_000L).put("body", body));
        save();
    }

    /**
     * Returns only unexpired entries for the current account and credential, and rewrites the
     * queue only when something was dropped; with no active account every entry is dropped.
     */
    synchronized List<JSONObject> verification(long now) throws Exception {
        JSONArray q = load().getJSONArray("verification");
        JSONArray kept = new JSONArray();
        List<JSONObject> out = new ArrayList<>();
        JSONObject active = root.optJSONObject("active");
        for (int i = 0; i < q.length(); i++) {
            JSONObject e = q.getJSONObject(i);
            if (e.getLong("expires") > now && active != null && e.getString("account").equals(Protocol.accountKey(active))
                    && e.getString("credentialHash").equals(Protocol.hash(active.getString("credential")))) {
                kept.put(e);
                out.add(copy(e));
            }
        }
        if (kept.length() != q.length()) {
            root.put("verification", kept);
            save();
        }
        return out;
    }

    /**
     * Removes every entry with this idempotency key and always saves, even when none matched.
     */
    synchronized void ackVerification(String key) throws Exception {
        JSONArray q = load().getJSONArray("verification");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < q.length(); i++)
            if (!q.getJSONObject(i).getJSONObject("body").getString("idempotencyKey").equals(key)) kept.put(q.getJSONObject(i));
        root.put("verification", kept);
        save();
    }
}
