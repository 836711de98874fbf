package com.welrania.smsgateway.legacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import org.json.JSONObject;

/**
 * Each SMS the phone receives while an account is active becomes a verification observation,
 * which the runtime uploads so the server can confirm the SIM's number.
 */
public final class InboundSmsReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        if (pdus == null || pdus.length == 0) return;
        StringBuilder text = new StringBuilder();
        String from = "";
        long sentAt = 0;
        for (Object pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
            if (message == null) return;
            from = message.getOriginatingAddress();
            sentAt = message.getTimestampMillis();
            text.append(message.getMessageBody());
        }
        final String sender = from, body = text.toString(), at = Protocol.iso(sentAt);
        final PendingResult result = goAsync();
        LegacyRuntime.uploads.execute(() -> {
            try {
                JSONObject account = LegacyRuntime.store.active();
                if (account != null) {
                    LegacyRuntime.store.addVerification(account, new JSONObject()
                            .put("idempotencyKey", Protocol.hash(sender + "\n" + at + "\n" + body))
                            .put("from", sender).put("body", body).put("sentAt", at), LegacyRuntime.http.now());
                }
            } catch (Exception e) {
                LegacyRuntime.log.event("verification_not_stored", "reason=" + LegacyHttp.reason(e));
            } finally {
                result.finish();
            }
            LegacyRuntime.kickUploads();
        });
    }
}
