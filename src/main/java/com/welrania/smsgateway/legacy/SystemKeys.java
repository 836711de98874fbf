/*
 * Derives 32 bytes of store-key material from a private key in the system credential store. It
 * remembers which key to use by alias in the "legacy_keys" preferences. Setup runs in order:
 * `installIntent` builds a fresh key pair for the system installer, the chosen alias is handed to
 * `select`, and only after that can `material` succeed. `material` caches its result, and `select`
 * drops the cache so the next call uses the newly selected key.
 */
package com.welrania.smsgateway.legacy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.KeyChain;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

/**
 * The store key comes from a private key in Android's system credential store: a deterministic
 * SHA256withRSA signature of a fixed label, hashed to 32 bytes. KeyChain calls block, so none of
 * these run on the main thread.
 */
final class SystemKeys {
    static final String NAME = "WelraNia Legacy store";
    private static final String LABEL = "welrania-legacy-store-key-v1";
    private final Context context;
    private final SharedPreferences state;
    /**
     * Cached derivation; null before the first success and after each `select`.
     */
    private byte[] material;

    SystemKeys(Context c) {
        context = c;
        state = c.getSharedPreferences("legacy_keys", Context.MODE_PRIVATE);
    }

    /**
     * True until `select` has stored an alias, even if the key behind that alias has since gone.
     */
    boolean needsSelection() {
        return state.getString("alias", null) == null;
    }

    /**
     * Synchronized so concurrent callers share one derivation and cache. Each failure is reported
     * under its own stage: "alias_missing", "private_key", "private_key_missing" or "signature".
     */
    synchronized byte[] material() throws StorageKeyException {
        if (material != null) return material;
        String alias = state.getString("alias", null);
        if (alias == null) throw new StorageKeyException("alias_missing", null);
        PrivateKey key;
        try {
            key = KeyChain.getPrivateKey(context, alias);
        } catch (Exception e) {
            throw new StorageKeyException("private_key", e);
        }
        if (key == null) throw new StorageKeyException("private_key_missing", null);
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(LABEL.getBytes(Protocol.UTF8));
            // Because the signature over the fixed label does not vary for one key, the same key
            // yields the same 32 bytes on every run. This is what lets a file sealed earlier be
            // opened again.
            material = MessageDigest.getInstance("SHA-256").digest(signature.sign());
        } catch (Exception e) {
            throw new StorageKeyException("signature", e);
        }
        return material;
    }

    /** The setup's first step: a new RSA key with its certificate, packed for the system installer. */
    Intent installIntent() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit key, with `Entropy` as the randomness source.
        generator.initialize(2048, new Entropy());
        KeyPair pair = generator.generateKeyPair();
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        // An empty store must be loaded before entries can be added.
        pkcs12.load(null, null);
        // The entry is named `NAME` and uses an empty password, which the same empty password in
        // `store` below must match.
        pkcs12.setKeyEntry(NAME, pair.getPrivate(), new char[0],
                new Certificate[]{LocalCertificate.create(pair)});
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        pkcs12.store(output, new char[0]);
        return KeyChain.createInstallIntent().putExtra(KeyChain.EXTRA_PKCS12, output.toByteArray())
                .putExtra(KeyChain.EXTRA_NAME, NAME);
    }

    /** The alias the system chooser handed back. */
    synchronized void select(String alias) {
        state.edit().putString("alias", alias).commit();
        // The cache is cleared after the new alias is saved, so a stale key cannot outlive the
        // switch.
        material = null;
    }
}
