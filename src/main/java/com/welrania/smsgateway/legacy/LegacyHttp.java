/*
 * Sends JSON requests to a server endpoint over HttpURLConnection and turns each outcome into a
 * JSON object or a short reason code. For HTTPS, each request wraps one cached socket factory in a
 * per-host StrictSockets. That factory comes from a TLS context, built once, that accepts a server
 * chain when either the platform roots or bundled root certificates validate it; before KitKat the
 * context comes from the Conscrypt provider. Each response's Date header anchors a server clock
 * kept against elapsed realtime, which now() reads and clockVersion() counts. reason() and fault()
 * turn exceptions raised anywhere in the legacy package into stable codes and a compact log line.
 */
package com.welrania.smsgateway.legacy;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.security.KeyChainException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;

final class LegacyHttp {
    private final Context context;
    private final LegacyConfig config;
    /**
     * Set by tls() and reused for every later request; this and the fields below are guarded by
     * this object's monitor.
     */
    private SSLContext tls;
    /**
     * Cached only after a successful build, so a failed build leaves it null and the next request
     * tries again.
     */
    private SSLSocketFactory sockets;
    /**
     * Server time in epoch milliseconds from the last accepted Date header, or 0 until one
     * arrives.
     */
    private long serverAt;
    private long elapsedAt;
    /**
     * Bumped on each accepted Date header so callers can tell that now() was re-anchored.
     */
    private long clockVersion;

    LegacyHttp(Context context, LegacyConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Before any Date header this is the wall clock; afterwards it is server time plus elapsed
     * time since it arrived: serverAt 1,000,000 recorded at elapsed 500 and read at elapsed 2,500
     * gives 1,002,000.
     */
    synchronized long now() {
        return serverAt > 0 ? serverAt + SystemClock.elapsedRealtime() - elapsedAt : System.currentTimeMillis();
    }

    synchronized long clockVersion() {
        return clockVersion;
    }

    /**
     * Values of 0 or below are ignored, which covers a missing or unparseable Date header because
     * request() passes 0 as the default.
     */
    private synchronized void serverDate(long value) {
        if (value > 0) {
            serverAt = value;
            elapsedAt = SystemClock.elapsedRealtime();
            clockVersion += 1;
        }
    }

    /**
     * A null store yields the platform's default roots; the first X509TrustManager is returned,
     * else a SecurityException that reason() reports as secure_state_unavailable.
     */
    private static X509TrustManager manager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) return (X509TrustManager) trustManager;
        }
        throw new SecurityException("trust_manager_missing");
    }

    private synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;

        X509TrustManager system = manager(null);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) creates an empty keystore that will hold only the bundled roots.
        store.load(null);
        InputStream stream = context.getResources().openRawResource(R.raw.isrg_roots);
        try {
            // Aliases are numbered from 0 so each certificate in the resource gets its own entry
            // instead of overwriting the previous one.
            int index = 0;
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(stream)) {
                store.setCertificateEntry("isrg-" + (index++), certificate);
            }
        } finally {
            stream.close();
        }

        final X509TrustManager roots = manager(store);
        final X509TrustManager trust = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                system.checkClientTrusted(chain, type);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                // The platform check runs first; only if it rejects the chain are the bundled
                // roots tried, and their exception is the one thrown.
                try {
                    system.checkServerTrusted(chain, type);
                } catch (CertificateException ignored) {
                    roots.checkServerTrusted(chain, type);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Only the bundled roots are reported as accepted issuers.
                return roots.getAcceptedIssuers();
            }
        };

        tls = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? SSLContext.getInstance("TLS")
                : SSLContext.getInstance("TLS", Conscrypt.newProvider());
        // A null key manager array means no client certificate is offered; the single trust
        // manager above decides every server chain.
        tls.init(null, new TrustManager[]{trust}, new Entropy());
        return tls;
    }

    private synchronized SSLSocketFactory sockets() throws Exception {
        if (sockets != null) return sockets;
        SSLSocketFactory factory = tls().getSocketFactory();
        // Before KitKat the factory must be a Conscrypt one for the Conscrypt calls here and in
        // StrictSockets to apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (!Conscrypt.isConscrypt(factory)) {
                // A platform adapter is unwrapped by reading its superclass's private delegate
                // field; any other shape throws SSLException, which reason() maps to tls_failed.
                Class<?> owner = factory.getClass().getSuperclass();
                if (owner == null
                        || !owner.getName().equals("org.conscrypt.BaseOpenSSLSocketAdapterFactory")) {
                    throw new SSLException("tls_factory_incompatible");
                }
                Field delegate = owner.getDeclaredField("delegate");
                delegate.setAccessible(true);
                Object value = delegate.get(factory);
                if (!(value instanceof SSLSocketFactory)
                        || !Conscrypt.isConscrypt((SSLSocketFactory) value)) {
                    throw new SSLException("tls_factory_incompatible");
                }
                factory = (SSLSocketFactory) value;
            }
            Conscrypt.setUseEngineSocket(factory, false);
        }
        sockets = factory;
        return factory;
    }

    /**
     * Returns the parsed body, or null for an empty or literal null body; non-2xx statuses throw
     * Failure, and network, TLS and parse errors propagate for reason() to classify.
     */
    JSONObject request(String url, String path, String method, JSONObject body,
                       String credential, String bearer) throws Exception {
        Protocol.requireEndpoint(url, config.debug, config.testHttp);
        // Trailing slashes are stripped first: base "x/api//" plus path "/v1" gives "x/api/v1".
        URL target = new URL(url.replaceAll("/+$", "") + path);
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // A new wrapper per request makes the hostname set before KitKat match this URL's host.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(new StrictSockets(sockets(), target.getHost(),
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT));
        }
        // Redirects are not followed, so a 3xx status reaches the status check and fails as
        // server_rejected.
        connection.setInstanceFollowRedirects(false);
        // Both timeouts surface as SocketTimeoutException, which reason() reports as timeout.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (credential != null) {
            connection.setRequestProperty("x-device-credential", credential);
        }
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(Protocol.UTF8);
                connection.setDoOutput(true);
                // Fixed-length mode sends the exact byte count instead of buffering or chunking
                // the body.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream stream = connection.getOutputStream();
                try {
                    stream.write(data);
                } finally {
                    stream.close();
                }
            }
            int status = connection.getResponseCode();
            // Recorded before the status check, so rejected responses also re-anchor the server
            // clock.
            serverDate(connection.getHeaderFieldDate("Date", 0));
            // Example: 403 gives authentication_rejected, 429 rate_limited, and 500 or 302
            // server_rejected, with the status kept on the Failure.
            if (status < 200 || status > 299) {
                throw new Failure(status,
                        status == 401 || status == 403 ? "authentication_rejected"
                                : status == 429 ? "rate_limited" : "server_rejected");
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The check precedes each write, so a body of exactly 1,048,576 bytes is
                    // accepted and one more byte throws response_limit.
                    if (output.size() + count > 1048576) throw new IOException("response_limit");
                    output.write(buffer, 0, count);
                }
            } finally {
                input.close();
            }
            String text = new String(output.toByteArray(), Protocol.UTF8).trim();
            // Any other text must be a JSON object; an array or malformed text throws
            // JSONException, which reason() reports as connection_failed.
            return text.length() == 0 || "null".equals(text) ? null : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Order matters: Failure is an IOException and must be matched first, and the TLS-message
     * SecurityExceptions must win over the general SecurityException branch.
     */
    static String reason(Exception error) {
        if (error instanceof Failure) return ((Failure) error).reason;
        // Example: modern_tls_unavailable from StrictSockets gives tls_failed, while
        // trust_manager_missing falls through to secure_state_unavailable.
        if (error instanceof SSLException || error instanceof CertificateException
                || ((error instanceof IllegalArgumentException || error instanceof SecurityException)
                && ("tls_downgrade_rejected".equals(error.getMessage())
                || "modern_tls_required".equals(error.getMessage())
                || "modern_tls_unavailable".equals(error.getMessage())))) {
            return "tls_failed";
        }
        if (error instanceof UnknownHostException) return "dns_failed";
        if (error instanceof SocketTimeoutException) return "timeout";
        if (error instanceof ConnectException) return "connection_refused";
        if (error instanceof SecurityException || error instanceof GeneralSecurityException
                || error instanceof KeyChainException) return "secure_state_unavailable";
        return "connection_failed";
    }

    /**
     * Appends the stage and cause type for StorageKeyException, then the first stack frame inside
     * this package, if there is one.
     */
    static String fault(Exception error) {
        String message = "reason=" + reason(error) + " type=" + error.getClass().getSimpleName();
        if (error instanceof StorageKeyException) {
            message += " stage=" + ((StorageKeyException) error).stage;
            if (error.getCause() != null) {
                message += " cause=" + error.getCause().getClass().getSimpleName();
            }
        }
        for (StackTraceElement element : error.getStackTrace()) {
            if (element.getClassName().startsWith("com.welrania.smsgateway.legacy.")) {
                // Example: class ...legacy.LegacyHttp$StrictSockets with method <init> becomes
                // at=LegacyHttp_StrictSockets._init_ followed by a colon and the frame's
                // getLineNumber value.
                String file = element.getClassName().substring(
                        element.getClassName().lastIndexOf('.') + 1).replace('$', '_');
                String method = element.getMethodName().replaceAll("[^a-zA-Z0-9_]", "_");
                return message + " at=" + file + "." + method + ":" + element.getLineNumber();
            }
        }
        return message;
    }

    /**
     * Wraps the shared factory so a socket from any createSocket overload is limited to TLSv1.2
     * and TLSv1.3 and returned inside a ModernSocket, while cipher suite lists pass straight
     * through.
     */
    private static final class StrictSockets extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        private final String host;
        private final boolean bundled;

        StrictSockets(SSLSocketFactory delegate, String host, boolean bundled) {
            this.delegate = delegate;
            this.host = host;
            this.bundled = bundled;
        }

        /**
         * Keeps only the two modern versions the socket supports and throws modern_tls_unavailable
         * when neither is present, rather than negotiating an older one.
         */
        private Socket configure(Socket base) {
            SSLSocket socket = (SSLSocket) base;
            List<String> modern = new ArrayList<String>();
            for (String protocol : socket.getSupportedProtocols()) {
                if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) {
                    modern.add(protocol);
                }
            }
            if (modern.isEmpty()) throw new SecurityException("modern_tls_unavailable");
            socket.setEnabledProtocols(modern.toArray(new String[0]));
            // bundled is true only before KitKat, where the hostname is set through Conscrypt so
            // the server receives it during the handshake.
            if (bundled) Conscrypt.setHostname(socket, host);
            return new ModernSocket(socket);
        }

        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        public Socket createSocket() throws IOException {
            return configure(delegate.createSocket());
        }

        public Socket createSocket(Socket socket, String peer, int port, boolean close) throws IOException {
            return configure(delegate.createSocket(socket, peer, port, close));
        }

        public Socket createSocket(String peer, int port) throws IOException {
            return configure(delegate.createSocket(peer, port));
        }

        public Socket createSocket(String peer, int port, InetAddress local, int localPort) throws IOException {
            return configure(delegate.createSocket(peer, port, local, localPort));
        }

        public Socket createSocket(InetAddress peer, int port) throws IOException {
            return configure(delegate.createSocket(peer, port));
        }

        public Socket createSocket(InetAddress peer, int port, InetAddress local, int localPort) throws IOException {
            return configure(delegate.createSocket(peer, port, local, localPort));
        }
    }

    /**
     * Carries the HTTP status beside the reason, and reason() returns the reason field directly
     * for this type.
     */
    static final class Failure extends IOException {
        final int status;
        final String reason;

        Failure(int status, String reason) {
            super(reason);
            this.status = status;
            this.reason = reason;
        }
    }
}
