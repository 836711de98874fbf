/*
 * Maintains the sendLocks map inside the store's JSON tree, keyed by a hash of account and SIM.
 * record adds a lock when a dispatched job fails for a counted reason, and acknowledge clears a
 * job's entry once that revision is confirmed. observe merges reported SIM states. blocked and
 * pending answer whether a SIM or an account still has a lock or unacknowledged failures.
 */
package com.welrania.smsgateway.legacy;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Send locks kept per account and SIM after failed dispatches. */
final class SendQuarantine {
    /**
     * Creates and attaches an empty map on first use, so even read-only checks may add it to the
     * tree.
     */
    private static JSONObject locks(JSONObject r) throws Exception {
        JSONObject out = r.optJSONObject("sendLocks");
        if (out == null) r.put("sendLocks", out = new JSONObject());
        return out;
    }

    static String key(String account, String sim) throws Exception {
        return Protocol.hash(account + "|" + sim);
    }

    /**
     * SIM tests, delivery-prefixed errors, expiry or SIM change before dispatch, sent-callback
     * timeouts and uncertain dispatches never count here; only other failed statuses create locks.
     */
    static boolean failed(JSONObject job) {
        String error = job.optString("error");
        return !"sim_test".equals(job.optString("purpose")) && "failed".equals(job.optString("status")) && !error.startsWith("delivery_")
                && !"command_expired_before_dispatch".equals(error)
                && !"sim_changed_before_dispatch".equals(error)
                && !error.startsWith("sent_callback_timeout")
                && !error.startsWith("dispatch_uncertain");
    }

    /**
     * The lock revision only moves up: a lock at revision 5 and a job with simLockRevision 3 stays
     * at 5. Each failed job is listed under pending with its own revision until acknowledged.
     */
    static void record(JSONObject root, JSONObject job) throws Exception {
        if (!failed(job)) return;
        String sim = job.optString("simReference"), account = job.getString("account");
        if (sim.length() == 0) return;
        JSONObject all = locks(root);
        String key = key(account, sim);
        JSONObject lock = all.optJSONObject(key);
        if (lock == null) lock = new JSONObject().put("account", account).put("sim", sim)
                .put("pending", new JSONObject()).put("revision", 0);
        lock.put("revision", Math.max(lock.optLong("revision"), job.optLong("simLockRevision"))).put("reason", job.optString("error"));
        lock.getJSONObject("pending").put(job.getString("id"), job.getLong("revision"));
        all.put(key, lock);
    }

    /**
     * A null SIM hint is never blocked.
     */
    static boolean blocked(JSONObject root, JSONObject request, String sim) throws Exception {
        return sim != null && locks(root).has(key(Protocol.accountKey(request), sim));
    }

    static boolean pending(JSONObject root, JSONObject request) throws Exception {
        JSONObject all = locks(root);
        String account = Protocol.accountKey(request);
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            JSONObject lock = all.getJSONObject(it.next());
            if (account.equals(lock.getString("account")) && lock.getJSONObject("pending").length() > 0) return true;
        }
        return false;
    }

    /**
     * Removes the job from every lock that holds it at exactly this revision; a lock without the
     * job, or with another revision, is left as it is.
     */
    static void acknowledge(JSONObject root, String id, long revision) throws Exception {
        JSONObject all = locks(root);
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            JSONObject pending = all.getJSONObject(it.next()).getJSONObject("pending");
            if (pending.optLong(id, -1) == revision) pending.remove(id);
        }
    }

    /**
     * A locked report creates or updates the lock, keeping the higher revision and the reported
     * reason. For example, a stored revision 3 with an active report at revision 4 and no pending
     * entries removes the lock, while a report at revision 3 keeps it.
     */
    static void observe(JSONObject root, JSONObject request, JSONArray statuses) throws Exception {
        if (statuses == null) return;
        String account = Protocol.accountKey(request);
        JSONObject all = locks(root);
        for (int i = 0; i < statuses.length(); i++) {
            JSONObject one = statuses.getJSONObject(i);
            String sim = one.getString("iccid"), key = key(account, sim);
            JSONObject old = all.optJSONObject(key);
            if ("locked".equals(one.optString("state"))) {
                JSONObject next = old == null ? new JSONObject().put("account", account).put("sim", sim)
                        .put("revision", 0).put("pending", new JSONObject()) : old;
                next.put("revision", Math.max(next.optLong("revision"), one.optLong("sendLockRevision")))
                        .put("reason", one.optString("sendLockReason"));
                all.put(key, next);
            } else if (old != null && "active".equals(one.optString("state"))
                    && old.getJSONObject("pending").length() == 0 && one.optLong("sendLockRevision") > old.optLong("revision")) {
                // Unlock only when no recorded failure is unacknowledged and the SIM
                // reports a strictly newer revision than the lock holds.
                all.remove(key);
            }
        }
    }
}
