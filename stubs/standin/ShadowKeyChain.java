package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's system credential store (KeyChain), which Robolectric does not provide:
 * an in-memory store of the keys "installed" through the app's install intent. Not the real store.
 */
@Implements(KeyChain.class)
public class ShadowKeyChain {
    private static final Map<String, PrivateKey> installed = new LinkedHashMap<>();

    public static synchronized void reset() {
        installed.clear();
    }

    /** The system certificate installer's part: takes the PKCS#12 and name of an install intent. */
    public static synchronized void install(Intent intent) throws Exception {
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        pkcs12.load(new ByteArrayInputStream(intent.getByteArrayExtra(KeyChain.EXTRA_PKCS12)), new char[0]);
        String alias = pkcs12.aliases().nextElement();
        installed.put(intent.getStringExtra(KeyChain.EXTRA_NAME), (PrivateKey) pkcs12.getKey(alias, new char[0]));
    }

    @Implementation
    protected static synchronized PrivateKey getPrivateKey(Context context, String alias) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
        return installed.get(alias);
    }

    /** The chooser picks the suggested alias when it is installed, else the first one, else none. */
    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
                                                Principal[] issuers, String host, int port, String alias) {
        String chosen;
        synchronized (ShadowKeyChain.class) {
            chosen = installed.containsKey(alias) ? alias
                    : installed.isEmpty() ? null : installed.keySet().iterator().next();
        }
        // The callback is answered at once on the calling thread, and keyTypes, issuers, host and
        // port are ignored; Android's KeyChain shows the system chooser and answers later, after
        // the user picks.
        response.alias(chosen);
    }
}
