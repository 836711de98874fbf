package com.welrania.smsgateway.legacy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Claimed jobs saved in the store's root before dispatch. Deadlines are kept in elapsed time with
 * the server time and boot they were anchored at, so a changed wall clock cannot extend them.
 */
final class CommandState {
    /** The claim still waiting for its answer is reused, so a lost reply claims the same job again. */
    static String claim(JSONObject root, JSONObject account) throws Exception {
        String key = Protocol.accountKey(account);
        JSONObject claim = root.optJSONObject("claim");
        if (claim != null && key.equals(claim.optString("account"))) return claim.getString("id");
        String id = UUID.randomUUID().toString();
        root.put("claim", new JSONObject().put("id", id).put("account", key));
        return id;
    }

    static void received(JSONObject root, String claimId, JSONObject account, JSONObject job, String simReference,
                         long serverNow, long elapsedNow, String bootMarker) throws Exception {
        JSONObject claim = root.optJSONObject("claim");
        if (claim != null && claimId.equals(claim.optString("id"))) root.remove("claim");
        if (job == null) return;
        JSONObject command = new JSONObject().put("job", job).put("account", Protocol.accountKey(account))
                .put("reference", simReference);
        anchor(command, serverNow, elapsedNow, bootMarker);
        commands(root).put(job.getString("id"), command);
    }

    static JSONObject commands(JSONObject root) throws Exception {
        JSONObject commands = root.optJSONObject("commands");
        if (commands == null) root.put("commands", commands = new JSONObject());
        return commands;
    }

    /** Copies of the saved commands, oldest first. */
    static List<JSONObject> pending(JSONObject root) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONObject commands = commands(root);
        for (Iterator<String> it = commands.keys(); it.hasNext(); ) {
            out.add(SecureStore.copy(commands.getJSONObject(it.next())));
        }
        return out;
    }

    static boolean belongs(JSONObject command, JSONObject account) throws Exception {
        return Protocol.accountKey(account).equals(command.optString("account"));
    }

    static boolean needsClock(JSONObject command, String bootMarker) {
        return !bootMarker.equals(command.optString("boot"));
    }

    static void anchor(JSONObject command, long serverNow, long elapsedNow, String bootMarker) throws Exception {
        long expires = Protocol.parseTime(command.getJSONObject("job").getString("expiresAt"));
        command.put("serverAt", serverNow).put("elapsedAt", elapsedNow).put("boot", bootMarker)
                .put("deadline", elapsedNow + expires - serverNow);
    }

    /** Server time now, from the anchors of this boot. */
    static long now(JSONObject command, long elapsedNow, String bootMarker) throws Exception {
        if (needsClock(command, bootMarker)) return command.getLong("serverAt");
        return command.getLong("serverAt") + elapsedNow - command.getLong("elapsedAt");
    }

    static String rejection(JSONObject command, JSONObject account, String simReference, long elapsedNow,
                            String bootMarker) throws Exception {
        // A deadline from another boot cannot be trusted, so it counts as passed.
        if (needsClock(command, bootMarker) || elapsedNow >= command.getLong("deadline")) {
            return "command_expired_before_dispatch";
        }
        if (!command.optString("reference").equals(simReference == null ? "" : simReference)) {
            return "sim_changed_before_dispatch";
        }
        return null;
    }
}
