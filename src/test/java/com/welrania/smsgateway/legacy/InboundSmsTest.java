package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InboundSmsTest {
    private Context context;
    private String device;

    @Before
    public void boot() throws Exception {
        // Each test starts enrolled with sending on, after one tick.
        context = Phone.boot(false);
        device = Phone.enroll();
        Phone.tick();
    }

    /** The modem's part: an SMS-DELIVER PDU (3GPP 23.040) with a UCS-2 body, broadcast as received. */
    private void receive(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Digits are stored two to a byte with each pair swapped, padded with "F" when their count
        // is odd. "+989121234567" has 12 digits, so it gets no padding, and its first byte is
        // 0x89.
        String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
        pdu.write(new byte[]{0, 0x04, (byte) (from.length() - 1), (byte) 0x91});
        for (int i = 0; i < digits.length(); i += 2) pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(new byte[]{0, 0x08, 0x62, 0x21, 0x41, 0x21, 0x43, 0x65, 0});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // A single length byte counts the body's UTF-16 bytes, so only bodies up to 255 bytes fit.
        pdu.write(body.length);
        pdu.write(body);
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}));
        // Runs the main looper so the receiver has handled the broadcast before `receive` returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void receivedSimTestTextComesBackVerifiedAndOtherTextNot() throws Exception {
        // Queues a "sim_test" job for the device. The tick fetches it, and the reply reuses the
        // job's own body from the same number.
        String job = Phone.gateway.queue(device, "+989121234567", "SIM test", "sim_test", 600_000);
        Phone.tick();
        receive("+989121234567", Phone.gateway.job(job).getString("body"));
        Phone.settle();
        assertTrue(LegacyRuntime.log.read().contains("[verification_acknowledged] accepted=1"));
        receive("+989351112233", "Unrelated text");
        Phone.settle();
        assertTrue(LegacyRuntime.log.read().contains("[verification_acknowledged] accepted=0"));
        // The unrelated text is still uploaded, as the device's second inbound entry.
        assertEquals("Unrelated text", Phone.gateway.device(device).getJSONArray("inbound").getJSONObject(1).getString("body"));
    }

    @Test
    public void repeatedMessageIsUploadedOnce() throws Exception {
        CountDownLatch uploadsBusy = new CountDownLatch(1);
        LegacyRuntime.uploads.execute(() -> {
            try { uploadsBusy.await(); } catch (InterruptedException ignored) { }
        });
        receive("+989121234567", "Same text");
        receive("+989121234567", "Same text");
        uploadsBusy.countDown();
        Phone.settle();
        assertEquals(1, Phone.gateway.device(device).getInt("inboundCalls"));
    }
}
