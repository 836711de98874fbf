package com.welrania.smsgateway.legacy;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The durable record of one job, written before the modem sees it. Every change raises revision
 * and marks it pending until the server acknowledges that revision.
 */
final class Journal {
    /** Starts as dispatch_uncertain: what stays when the send throws and nobody knows if it left. */
    static JSONObject begin(JSONObject job, JSONObject account, int parts, long now) throws Exception {
        return new JSONObject().put("id", job.getString("id")).put("account", Protocol.accountKey(account))
                .put("token", UUID.randomUUID().toString()).put("parts", parts)
                .put("purpose", job.optString("purpose", "message"))
                .put("simReference", job.optString("localSimReference"))
                .put("simLockRevision", job.optLong("simLockRevision")).put("started", now)
                .put("submission", true).put("status", "failed").put("error", "dispatch_uncertain")
                .put("sent", new JSONArray()).put("delivered", new JSONArray())
                .put("revision", 1).put("pending", true);
    }

    static void report(JSONObject job, String status, String error, String at) throws Exception {
        job.put("status", status).put("error", error);
        if (at != null) job.put("at", at);
        changed(job);
    }

    private static void changed(JSONObject job) throws Exception {
        job.put("revision", job.getLong("revision") + 1).put("pending", true);
    }

    static void notDispatched(JSONObject job, String reason) throws Exception {
        job.put("submission", false);
        report(job, "failed", reason, null);
    }

    private static boolean mark(JSONObject job, String list, int part) throws Exception {
        JSONArray parts = job.getJSONArray(list);
        for (int i = 0; i < parts.length(); i++) if (parts.getInt(i) == part) return false;
        parts.put(part);
        return true;
    }

    /**
     * One modem receipt for one part. A failure ends the job; a receipt after that, or a repeated
     * one, changes nothing and returns false.
     */
    static boolean callback(JSONObject job, String type, int total, int outcome, boolean dualDispatch,
                            int part, String error, String at) throws Exception {
        boolean delivery = "delivery".equals(type);
        if (part < 0 || part >= job.getInt("parts")) return false;
        if ("failed".equals(job.getString("status")) && !job.getString("error").startsWith("dispatch_")) return false;
        if (outcome != 1) {
            job.put("submission", false);
            report(job, "failed", delivery ? "delivery_" + error : error, at);
            return true;
        }
        boolean sent = mark(job, "sent", part);
        if (!(delivery ? mark(job, "delivered", part) : sent)) return false;
        int parts = job.getInt("parts");
        if (job.getJSONArray("sent").length() == parts) job.put("submission", false);
        if (job.getJSONArray("delivered").length() == parts) report(job, "delivered", "", at);
        else if (job.getJSONArray("sent").length() == parts) report(job, "sent", "", at);
        else changed(job);
        return true;
    }

    static void acknowledge(JSONObject job, long revision) throws Exception {
        if (job.getLong("revision") == revision) job.put("pending", false);
    }

    static JSONObject wire(JSONObject job) throws Exception {
        return new JSONObject().put("revision", job.getLong("revision")).put("status", job.getString("status"))
                .put("error", job.getString("error")).put("parts", job.getInt("parts"))
                .put("sentParts", job.getJSONArray("sent").length())
                .put("deliveredParts", job.getJSONArray("delivered").length()).put("at", job.optString("at"));
    }
}
