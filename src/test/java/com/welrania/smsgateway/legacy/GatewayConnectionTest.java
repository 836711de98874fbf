package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GatewayConnectionTest {
    @Before
    public void boot() throws Exception {
        // A non-debug configuration with a system key installed and selected, so the secure store
        // can open.
        Phone.boot(false);
        Phone.selectKey();
    }

    @Test
    public void loginEnrollsThisPhoneOverTlsAndAWrongPasswordStoresNothing() throws Exception {
        try {
            // The rejection arrives as the cause of the executor's exception, which is why
            // `getCause` is unwrapped before asking for the reason.
            Phone.run(() -> { LegacyRuntime.login(Phone.EMAIL, "wrong"); return null; });
            fail();
        } catch (Exception e) {
            assertEquals("authentication_rejected", LegacyHttp.reason((Exception) e.getCause()));
        }
        // A refused login must leave no active session behind.
        assertNull(Phone.run(() -> LegacyRuntime.store.active()));

        Phone.run(() -> { LegacyRuntime.login(Phone.EMAIL, Phone.PASSWORD); return null; });
        JSONObject session = Phone.run(() -> LegacyRuntime.store.active());
        assertEquals(Phone.EMAIL, session.getString("email"));
        JSONObject device = Phone.gateway.device(session.getString("deviceId"));
        assertEquals(SimAccess.installationId(RuntimeEnvironment.getApplication()), device.getString("installationId"));
        assertEquals("0.1.4-android4", device.getString("appVersion"));
    }

    @Test
    public void serviceTicksSendHeartbeatAndFetchProfileThenShowConnected() throws Exception {
        String device = Phone.enroll();
        Phone.gateway.sendDelayMs = 2500;
        ServiceController<LegacyService> service = Robolectric.buildService(LegacyService.class).create();
        for (int i = 0; i < 100 && Phone.gateway.device(device).getInt("profiles") == 0; i++) Thread.sleep(100);
        service.destroy();
        // The service is stopped and queued work is drained before counting, so no late request
        // changes the numbers.
        Phone.settle();
        JSONObject seen = Phone.gateway.device(device);
        assertEquals(1, seen.getInt("heartbeats"));
        assertEquals(1, seen.getInt("profiles"));
        // The heartbeat carries the serial set by `Phone.boot`, read through `SimAccess.lines`.
        assertEquals(Phone.SIM, seen.getJSONObject("heartbeat").getJSONArray("sims").getJSONObject(0).getString("iccid"));
        assertTrue(seen.getJSONObject("heartbeat").getJSONObject("sendReadiness").getBoolean("ready"));
        assertTrue(LegacyRuntime.view.connected);
        assertEquals(2500, LegacyRuntime.view.profile.getJSONObject("limits").getInt("sendDelayMs"));
        Phone.gateway.sendDelayMs = 1500;

        Phone.tick();
        assertEquals("an unchanged heartbeat waits 30 s", 1, Phone.gateway.device(device).getInt("heartbeats"));
    }

    @Test
    public void releaseBuildRefusesPlainHttp() throws Exception {
        // A plain http URL with a non-debug flag: login must fail with "tls_failed".
        LegacyRuntime.configure(RuntimeEnvironment.getApplication(), new LegacyConfig("http://localhost:9/api/v1",
                "", "android4", "0.1.4", 14, 20, false, true, true));
        try {
            Phone.run(() -> { LegacyRuntime.login(Phone.EMAIL, Phone.PASSWORD); return null; });
            fail();
        } catch (Exception e) {
            assertEquals("tls_failed", LegacyHttp.reason((Exception) e.getCause()));
        }
    }

    @Test
    public void refusedAndOversizedRepliesHaveTheirReasons() throws Exception {
        // Port 0 lets the system pick a free port, read back at the `base` line below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The status is chosen from the path's ending; anything other than /401 or /429 gets
            // 200.
            int status = path.endsWith("/401") ? 401 : path.endsWith("/429") ? 429 : 200;
            exchange.sendResponseHeaders(status, 0);
            // 1100 × 1024 bytes = 1,126,400 bytes of zeros; the test expects a reply that large to
            // fail as "connection_failed".
            if (status == 200) for (int i = 0; i < 1100; i++) exchange.getResponseBody().write(new byte[1024]);
            exchange.close();
        });
        server.start();
        LegacyHttp http = new LegacyHttp(RuntimeEnvironment.getApplication(), new LegacyConfig("", "", "android4",
                "0.1.4", 14, 20, true, false, true));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            for (String[] expected : new String[][]{{"/401", "authentication_rejected"}, {"/429", "rate_limited"},
                    {"/big", "connection_failed"}}) {
                try {
                    http.request(base, expected[0], "GET", null, "credential", null);
                    fail(expected[0]);
                } catch (Exception e) {
                    assertEquals(expected[1], LegacyHttp.reason(e));
                }
            }
        } finally {
            // Stopped in `finally` so the server goes away even when an assertion fails.
            server.stop(0);
        }
    }
}
