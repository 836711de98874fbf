/*
 * Reports the phone's SIM and hands text messages to the modem. `lines` reads the single ready SIM
 * as slot 0, and `reference` hashes a slot with its serial. `reasons` lists what blocks sending.
 * `send` gets a reference from the caller's earlier SIM list and compares it with one read from
 * the phone at dispatch time. It refuses the send with a `NotDispatched` reason if the SIM changed
 * or the deadline passed. Otherwise it splits the body into parts and asks for a sent and a
 * delivered broadcast for each part, sent to `ReceiptInbox.Receiver`.
 */
package com.welrania.smsgateway.legacy;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** The phone's SIM and modem. API 14-20 phones have one SIM slot, slot 0. */
final class SimAccess {
    /**
     * One SIM slot and its serial number; `wire` gives the JSON form with the serial under the key
     * "iccid".
     */
    static final class Line {
        final int slot;
        final String id;

        Line(int slot, String id) {
            this.slot = slot;
            this.id = id;
        }

        JSONObject wire() throws Exception {
            return new JSONObject().put("slot", slot).put("iccid", id);
        }
    }

    /**
     * Thrown by `send` before anything reaches `SmsManager`, so no part of the message has left
     * the phone; `reason` holds the code.
     */
    static final class NotDispatched extends Exception {
        final String reason;

        NotDispatched(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    /**
     * Returns an empty list when there is no telephony service or the SIM is not ready, and
     * otherwise exactly one line in slot 0. A null serial becomes "" so the line is still listed.
     */
    static List<Line> lines(Context context, LegacyConfig config) {
        List<Line> out = new ArrayList<>();
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null && phone.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String serial = phone.getSimSerialNumber();
            out.add(new Line(0, serial == null ? "" : serial));
        }
        return out;
    }

    /**
     * Takes the first line with a matching slot; null means the slot is not in the list, which
     * `reference` passes on as null.
     */
    static String identity(List<Line> sims, int slot) {
        for (Line line : sims) if (line.slot == slot) return line.id;
        return null;
    }

    /** Binds the SIM to its slot, so a card moved or swapped reads as a change. */
    static String reference(List<Line> sims, int slot) throws Exception {
        String id = identity(sims, slot);
        // For example, slot 0 with serial "8998…" hashes the string "0|8998…", so the same card in
        // another slot gives a different reference.
        return id == null ? null : Protocol.hash(slot + "|" + id);
    }

    /**
     * Each failed condition adds its code in a fixed order; an empty list means nothing blocks
     * sending.
     */
    static List<String> reasons(Context context, LegacyConfig config, boolean enabled, boolean consent,
                                List<Line> sims, boolean inboxOpen) {
        List<String> out = new ArrayList<>();
        if (!enabled) out.add("sending_disabled");
        if (!consent) out.add("consent_missing");
        if (sims.isEmpty()) out.add("sim_not_ready");
        if (!inboxOpen) out.add("receipt_backlog");
        return out;
    }

    static String androidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Synchronized so two first calls cannot each create and store their own UUID; `commit` writes
     * the value before returning, so a later process reads the same id.
     */
    static synchronized String installationId(Context context) {
        SharedPreferences state = context.getSharedPreferences("legacy_installation", Context.MODE_PRIVATE);
        String id = state.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            state.edit().putString("id", id).commit();
        }
        return id;
    }

    /**
     * Splits the body into the parts the modem sends one by one; their count sets how many receipt
     * intents `send` builds.
     */
    static ArrayList<String> parts(String body) {
        return SmsManager.getDefault().divideMessage(body);
    }

    /**
     * `durable` must hold "token", "id" and "parts". The data URI differs for each token, part and
     * kind of receipt. PendingIntents with request code 0 are matched on the intent's data and not
     * its extras, so without the URI the receipts of different parts would collapse into one.
     */
    private static PendingIntent receipt(Context context, JSONObject durable, int part, boolean delivery)
            throws Exception {
        Intent intent = new Intent(context, ReceiptInbox.Receiver.class)
                .setData(Uri.fromParts("receipt", durable.getString("token") + "/" + part + "/" + delivery, null))
                .putExtra("id", durable.getString("id")).putExtra("token", durable.getString("token"))
                .putExtra("part", part).putExtra("total", durable.getInt("parts")).putExtra("delivery", delivery);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * `job` supplies "simSlot", "body" and "to". `deadline` is on the
     * `SystemClock.elapsedRealtime` scale. The checks run in this order: SIM identity first, then
     * expiry.
     */
    static void send(Context context, JSONObject job, JSONObject durable, List<Line> sims, long deadline)
            throws Exception {
        int slot = job.getInt("simSlot");
        String expected = reference(sims, slot);
        // `expected` comes from the caller's SIM list and the comparison value from a fresh read,
        // so a card pulled or swapped since then stops the send. An unknown slot also fails here.
        if (expected == null || !expected.equals(reference(lines(context, null), slot))) {
            throw new NotDispatched("sim_changed_before_dispatch");
        }
        if (SystemClock.elapsedRealtime() >= deadline) throw new NotDispatched("command_expired_before_dispatch");
        ArrayList<String> parts = parts(job.getString("body"));
        ArrayList<PendingIntent> sent = new ArrayList<>(), delivered = new ArrayList<>();
        for (int part = 0; part < parts.size(); part++) {
            sent.add(receipt(context, durable, part, false));
            delivered.add(receipt(context, durable, part, true));
        }
        SmsManager.getDefault().sendMultipartTextMessage(job.getString("to"), null, parts, sent, delivered);
    }
}
