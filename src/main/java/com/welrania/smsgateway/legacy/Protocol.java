package com.welrania.smsgateway.legacy;

import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Wire rules shared by the runtime, the store and the journal. */
final class Protocol {
    static final Charset UTF8 = Charset.forName("UTF-8");

    static String hash(String value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(UTF8))) {
            out.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return out.toString();
    }

    /** The same base URL, user and device give the same key, whatever credential they hold. */
    static String accountKey(JSONObject session) throws Exception {
        return hash(session.getString("base") + "\n" + session.getString("userId") + "\n"
                + session.getString("deviceId"));
    }

    static void requireEndpoint(String url, boolean debug, boolean testHttp) throws Exception {
        String scheme = new URL(url).getProtocol();
        if (!"https".equals(scheme) && !("http".equals(scheme) && debug && testHttp)) {
            throw new SecurityException("modern_tls_required");
        }
    }

    static boolean uuid(String value) {
        return value != null && value.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    static long parseTime(String value) throws ParseException {
        return format().parse(value).getTime();
    }

    static String iso(long time) {
        return format().format(new Date(time));
    }

    /** The job names this account's device. */
    static void verifyAuthenticity(JSONObject job, JSONObject account) throws Exception {
        if (!account.getString("deviceId").equals(job.optString("deviceId"))) {
            throw new SecurityException("job_device_mismatch");
        }
    }

    /** The job can be handed to the modem: an id, a recipient, a body and a SIM slot. */
    static void verify(JSONObject job, JSONObject account, long acceptedAt) throws Exception {
        verifyAuthenticity(job, account);
        if (!uuid(job.optString("id")) || !job.optString("to").matches("\\+?[0-9]{3,20}")
                || job.optString("body").length() == 0 || job.optInt("simSlot", -1) < 0) {
            throw new SecurityException("job_invalid");
        }
    }
}
