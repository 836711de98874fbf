package com.welrania.smsgateway.legacy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modem receipts kept in a small private file until the store has taken them, so a receipt that
 * arrives while the store is busy or locked is not lost.
 */
final class ReceiptInbox {
    static final class Event {
        String id, token, error;
        int part, total, outcome;
        boolean delivery;
        long at;
    }

    private final File file;

    ReceiptInbox(Context c) {
        file = new File(c.getFilesDir(), "legacy-receipts.json");
    }

    private JSONArray load() throws Exception {
        return file.exists() ? new JSONArray(new String(PrivateFiles.read(file, 1024 * 1024), Protocol.UTF8)) : new JSONArray();
    }

    synchronized void add(Event e) throws Exception {
        JSONArray events = load();
        events.put(new JSONObject().put("id", e.id).put("token", e.token).put("part", e.part).put("total", e.total)
                .put("delivery", e.delivery).put("outcome", e.outcome).put("error", e.error).put("at", e.at));
        PrivateFiles.write(file, events.toString().getBytes(Protocol.UTF8));
    }

    synchronized int count() {
        try {
            return load().length();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Hands each receipt to the store; one that throws stays, with all after it, for the next drain. */
    synchronized void drain(SecureStore store) throws Exception {
        JSONArray events = load();
        int done = 0;
        try {
            for (; done < events.length(); done++) {
                JSONObject e = events.getJSONObject(done);
                JSONObject job = store.job(e.getString("id"));
                // A receipt of another attempt than the journaled one is dropped.
                if (job == null || !job.getString("token").equals(e.getString("token"))) continue;
                store.callback(e.getString("id"), e.getBoolean("delivery") ? "delivery" : "sent", e.getInt("total"),
                        e.getInt("outcome"), false, e.getInt("part"), e.getString("error"), e.getLong("at"));
            }
        } finally {
            if (done > 0) {
                JSONArray kept = new JSONArray();
                for (int i = done; i < events.length(); i++) kept.put(events.get(i));
                PrivateFiles.write(file, kept.toString().getBytes(Protocol.UTF8));
            }
        }
    }

    /** Turns the modem's sent and delivery PendingIntents into receipts. */
    public static final class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            Event e = new Event();
            e.id = intent.getStringExtra("id");
            e.token = intent.getStringExtra("token");
            e.part = intent.getIntExtra("part", -1);
            e.total = intent.getIntExtra("total", 0);
            e.delivery = intent.getBooleanExtra("delivery", false);
            e.error = e.delivery ? delivery(intent, getResultCode()) : sent(getResultCode());
            e.outcome = e.error.length() == 0 ? 1 : 0;
            e.at = LegacyRuntime.http.now();
            try {
                LegacyRuntime.inbox.add(e);
            } catch (Exception error) {
                LegacyRuntime.log.event("receipt_lost", "reason=" + LegacyHttp.reason(error));
            }
            LegacyRuntime.kickUploads();
            LegacyRuntime.kick();
        }

        private static String sent(int code) {
            switch (code) {
                case Activity.RESULT_OK: return "";
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE: return "generic_failure";
                case SmsManager.RESULT_ERROR_RADIO_OFF: return "radio_off";
                case SmsManager.RESULT_ERROR_NULL_PDU: return "null_pdu";
                case SmsManager.RESULT_ERROR_NO_SERVICE: return "no_service";
                default: return "send_error_" + Math.abs(code);
            }
        }

        /** A status report's status of 0x40 or more is a final failure (TP-Status, 3GPP 23.040). */
        private static String delivery(Intent intent, int code) {
            byte[] pdu = intent.getByteArrayExtra("pdu");
            SmsMessage report = pdu == null ? null : SmsMessage.createFromPdu(pdu);
            return code != Activity.RESULT_OK || (report != null && report.getStatus() >= 0x40) ? "failed" : "";
        }
    }
}
