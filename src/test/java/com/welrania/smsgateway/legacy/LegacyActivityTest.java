package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LegacyActivityTest {
    private LegacyActivity screen;

    @Before
    public void boot() throws Exception {
        Phone.boot(false);
        Phone.selectKey();
        screen = Robolectric.setupActivity(LegacyActivity.class);
    }

    /**
     * Settles twice, running the main looper for 1 s each time, because work handed between the
     * executors and the main thread can post further work. Returns the status, a newline, then the
     * message.
     */
    private String click(int id) throws Exception {
        screen.findViewById(id).performClick();
        for (int i = 0; i < 2; i++) {
            Phone.settle();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        return ((TextView) screen.findViewById(R.id.status)).getText() + "\n" + ((TextView) screen.findViewById(R.id.message)).getText();
    }

    private String login(String email, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        return click(R.id.login);
    }

    @Test
    public void logInShowsTheAccountAndRefusalsThenLogsOut() throws Exception {
        assertTrue(login(Phone.EMAIL, "wrong").endsWith("authentication_rejected"));
        // An empty email is expected to end in the same "authentication_rejected" message as a
        // wrong password.
        assertTrue(login("", Phone.PASSWORD).endsWith("authentication_rejected"));
        String shown = login(Phone.EMAIL, Phone.PASSWORD);
        assertTrue(shown, shown.contains(Phone.EMAIL));
        // After login the screen shows the phone's Android id alongside the account.
        assertTrue(shown, shown.contains(SimAccess.androidId(screen)));
        assertEquals(View.GONE, screen.findViewById(R.id.login_form).getVisibility());
        click(R.id.diagnostics);
        assertTrue(((TextView) screen.findViewById(R.id.log)).getText().toString().contains("[account_connected]"));
        click(R.id.logout);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void sendingButtonEnablesAndDisables() throws Exception {
        login(Phone.EMAIL, Phone.PASSWORD);
        assertTrue(LegacyRuntime.view.reasons.contains("sending_disabled"));
        // Each click flips sending. Turning it on clears `stopRequested` and the
        // "sending_disabled" reason; turning it off sets `stopRequested` again.
        click(R.id.sending);
        assertTrue(Phone.run(() -> LegacyRuntime.store.enabled()));
        assertFalse(LegacyRuntime.stopRequested);
        assertFalse(LegacyRuntime.view.reasons.contains("sending_disabled"));
        click(R.id.sending);
        assertFalse(Phone.run(() -> LegacyRuntime.store.enabled()));
        assertTrue(LegacyRuntime.stopRequested);
    }
}
