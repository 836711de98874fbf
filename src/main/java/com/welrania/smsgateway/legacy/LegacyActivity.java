package com.welrania.smsgateway.legacy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The app's only screen: shows the runtime's snapshot and is where the user sets up the system
 * key, logs in or out, turns sending on or off and reads the diagnostic log. Store, KeyChain and
 * network calls run on the runtime's network executor, never on the main thread.
 */
public final class LegacyActivity extends Activity implements KeyChainAliasCallback {
    private static final int INSTALL_KEY = 1;

    interface Work {
        void run() throws Exception;
    }

    private final Handler handler = new Handler();
    private final Runnable update = new Runnable() {
        public void run() {
            LegacyRuntime.refresh();
            show(LegacyRuntime.view);
            handler.postDelayed(this, 1000L);
        }
    };
    private TextView status, message, log;
    private EditText email, password;
    private View setup, loginForm, logout;
    private Button sending;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.legacy_activity);
        status = (TextView) findViewById(R.id.status);
        message = (TextView) findViewById(R.id.message);
        log = (TextView) findViewById(R.id.log);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        setup = findViewById(R.id.setup);
        loginForm = findViewById(R.id.login_form);
        logout = findViewById(R.id.logout);
        sending = (Button) findViewById(R.id.sending);
        setup.setOnClickListener(v -> background(() -> {
            final Intent install = LegacyRuntime.store.keys.installIntent();
            runOnUiThread(() -> startActivityForResult(install, INSTALL_KEY));
        }));
        findViewById(R.id.login).setOnClickListener(v -> {
            final String user = email.getText().toString(), secret = password.getText().toString();
            background(() -> LegacyRuntime.login(user, secret));
        });
        findViewById(R.id.register).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LegacyRuntime.config.registrationUrl))));
        sending.setOnClickListener(v -> {
            final boolean enable = !LegacyRuntime.view.enabled;
            background(() -> {
                if (enable) {
                    LegacyRuntime.store.enable(true);
                    LegacyRuntime.stopRequested = false;
                    LegacyRuntime.kick();
                } else {
                    LegacyRuntime.stopRequested = true;
                    LegacyRuntime.store.enable(false);
                }
            });
        });
        logout.setOnClickListener(v -> background(() -> LegacyRuntime.store.logout()));
        findViewById(R.id.diagnostics).setOnClickListener(v -> background(() -> {
            final String text = LegacyRuntime.log.read();
            runOnUiThread(() -> log.setText(text));
        }));
        LegacyRuntime.start(this);
    }

    @Override protected void onResume() {
        super.onResume();
        handler.post(update);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(update);
        super.onPause();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request == INSTALL_KEY && result == RESULT_OK) {
            KeyChain.choosePrivateKeyAlias(this, this, new String[]{"RSA"}, null, null, -1, SystemKeys.NAME);
        }
    }

    /** The system chooser's answer; null when the user picked nothing. */
    @Override public void alias(final String alias) {
        if (alias != null) background(() -> {
            LegacyRuntime.store.keys.select(alias);
            LegacyRuntime.store.keys.material();
            LegacyRuntime.kick();
        });
    }

    private void background(final Work work) {
        LegacyRuntime.network.execute(() -> {
            String reason = "";
            try {
                work.run();
            } catch (Exception e) {
                reason = LegacyHttp.reason(e);
            }
            final String shown = reason;
            runOnUiThread(() -> message.setText(shown));
            LegacyRuntime.refresh();
        });
    }

    private void show(LegacyRuntime.Snapshot s) {
        StringBuilder text = new StringBuilder();
        if (s.secureSetup) text.append(getString(R.string.setup_needed)).append('\n');
        else render(s, text);
        status.setText(text);
        setup.setVisibility(s.secureSetup ? View.VISIBLE : View.GONE);
        loginForm.setVisibility(!s.secureSetup && !s.loggedIn ? View.VISIBLE : View.GONE);
        sending.setVisibility(s.loggedIn ? View.VISIBLE : View.GONE);
        logout.setVisibility(s.loggedIn ? View.VISIBLE : View.GONE);
        sending.setText(s.enabled ? R.string.disable : R.string.enable);
    }

    private void render(LegacyRuntime.Snapshot s, StringBuilder text) {
        if (s.loggedIn) text.append(getString(R.string.account, s.email)).append('\n');
        text.append(getString(R.string.device, s.device)).append('\n');
        text.append(s.connected ? getString(R.string.connected) : getString(R.string.disconnected, s.reason)).append('\n');
        text.append(getString(R.string.sending, getString(s.enabled ? R.string.on : R.string.off))).append('\n');
        text.append(getString(R.string.readiness,
                s.reasons.isEmpty() ? getString(R.string.ready) : TextUtils.join(", ", s.reasons))).append('\n');
        for (SimAccess.Line line : s.sims) {
            text.append(getString(R.string.sim, line.slot, line.id))
                    .append(s.lockedSims.contains(line.slot) ? " " + getString(R.string.locked) : "").append('\n');
        }
        text.append(getString(R.string.queue, s.backlog, s.commands)).append('\n');
        if (s.profile != null) {
            text.append(getString(R.string.usage, s.profile.opt("usage"))).append('\n')
                    .append(getString(R.string.wallet, s.profile.opt("wallet"))).append('\n')
                    .append(getString(R.string.limits, s.profile.opt("limits"))).append('\n');
        }
        text.append(getString(R.string.cpu, getString(s.cpuAwake ? R.string.on : R.string.off)));
    }
}
