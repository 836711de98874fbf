/*
 * Tests the encrypted state file and the system-key setup behind it. One test walks the screen
 * through installing and selecting the key. The other seals a store, then rewrites it with another
 * version, a flipped bit, or under a newly generated key, and expects each to be refused.
 */
package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.ShadowKeyChain;

@RunWith(RobolectricTestRunner.class)
public class SecureStateTest {
    private Context context;

    @Before
    public void boot() throws Exception {
        context = Phone.boot(false);
    }

    @Test
    public void screenSetsUpTheSystemKeyThroughKeyChain() throws Exception {
        LegacyActivity screen = Robolectric.setupActivity(LegacyActivity.class);
        Phone.settle();
        assertTrue(LegacyRuntime.view.secureSetup);
        screen.findViewById(R.id.setup).performClick();
        Phone.settle();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        Intent install = started.intent;
        assertEquals(KeyChain.createInstallIntent().getAction(), install.getAction());
        ShadowKeyChain.install(install);
        screen.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        Phone.settle();
        assertFalse(LegacyRuntime.store.keys.needsSelection());
        assertFalse(LegacyRuntime.view.secureSetup);
        assertEquals(32, Phone.run(() -> LegacyRuntime.store.keys.material()).length);
    }

    @Test
    public void storeIsEncryptedReadsBackAndRefusesAnotherVersionATamperedFileOrAnotherKey() throws Exception {
        Phone.enroll();
        File file = new File(context.getFilesDir(), "legacy-state.enc");
        byte[] sealed = Files.readAllBytes(file.toPath());
        // The email must not appear in the file's raw bytes.
        assertFalse(new String(sealed, Protocol.UTF8).contains(Phone.EMAIL));
        assertEquals(Phone.EMAIL, Phone.run(() -> new SecureStore(context).active().getString("email")));
        SecureStore other = new SecureStore(context);
        // Seals a version-2 document with the right key, so only the version check can refuse it.
        Phone.run(() -> { PrivateFiles.write(file, CryptoBox.encrypt("{\"version\":2}".getBytes(Protocol.UTF8),
                other.keys.material(), new Entropy())); return null; });
        // Read twice, so a repeat read gives the same refusal.
        for (int call = 0; call < 2; call++) {
            try {
                Phone.run(() -> other.enabled());
                fail();
            } catch (ExecutionException e) {
                assertEquals("unknown_store_version", e.getCause().getMessage());
            }
        }

        // Flipping one bit in the middle of the original file must be refused; the bit is flipped
        // back below to restore the file.
        sealed[sealed.length / 2] ^= 1;
        Files.write(file.toPath(), sealed);
        assertRefused();
        sealed[sealed.length / 2] ^= 1;
        Files.write(file.toPath(), sealed);
        // Installs and selects a freshly generated key under the same name, whose material
        // differs, so the restored file must again be refused.
        Phone.selectKey();
        assertRefused();
    }

    /**
     * The refusal reason is read from the cause of the executor's exception.
     */
    private void assertRefused() throws Exception {
        try {
            Phone.run(() -> new SecureStore(context).active());
            fail();
        } catch (Exception e) {
            assertEquals("secure_state_unavailable", LegacyHttp.reason((Exception) e.getCause()));
        }
    }
}
