// Stand-in for the SMS gateway server, used by the Robolectric tests and the start example.
// It is not the real server: a small in-memory HTTPS service that answers only the calls the app
// makes, from its own state (users, admin sessions, enrollments, devices, jobs and results).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Gateway {
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SSLContext tls;

    public volatile int sendDelayMs = 1500;

    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> enrollments = new HashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> jobs = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> served = new HashSet<>();
    private final Map<String, String> claims = new HashMap<>();
    private final Map<String, JSONObject> results = new HashMap<>();
    private HttpsServer server;
    private ExecutorService executor;

    private record Reply(int status, String text) {}

    public static Gateway start() throws Exception {
        Gateway gateway = new Gateway();
        gateway.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        gateway.server.createContext("/", gateway::exchange);
        gateway.executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin-gateway");
            thread.setDaemon(true);
            return thread;
        });
        gateway.server.setExecutor(gateway.executor);
        gateway.server.start();
        return gateway;
    }

    // One certificate per JVM, shared by every class loader through a system property, so the
    // trust store that javax.net.ssl.trustStore names never changes under a cached trust manager.
    private static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        if (Security.getProvider("Conscrypt") == null) {
            Security.insertProviderAt(org.conscrypt.Conscrypt.newProvider(), 1);
        }
        File keys = new File(System.getProperty("standin.gateway.keys", "-"));
        if (!keys.isFile()) keys = generate();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) {
            store.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("PKIX", "Conscrypt");
        managers.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "Conscrypt");
        context.init(managers.getKeyManagers(), null, null);
        tls = context;
        return tls;
    }

    private static File generate() throws Exception {
        File dir = Files.createTempDirectory("standin-gateway").toFile();
        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "trust.p12");
        for (File file : new File[]{dir, keys, trust}) file.deleteOnExit();
        String pass = new String(PASSWORD);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-validity", "3650",
                "-keystore", keys.getPath(), "-storepass", pass, "-keypass", pass)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) {
            store.load(input, PASSWORD);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("gateway", store.getCertificate("gateway"));
        try (OutputStream output = new FileOutputStream(trust)) {
            trusted.store(output, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", pass);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("standin.gateway.keys", keys.getPath());
        return keys;
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/api/v1";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void addUser(String email, String password) {
        users.put(email, wrap(() -> new JSONObject().put("id", UUID.randomUUID().toString())
                .put("organizationId", UUID.randomUUID().toString()).put("email", email)
                .put("password", password)));
    }

    public synchronized JSONObject device(String id) {
        return copy(devices.get(id));
    }

    public synchronized String queue(String deviceId, String to, String body, String purpose, long ttlMs) {
        String id = UUID.randomUUID().toString();
        String code = "sim_test".equals(purpose) ? String.format("%06d", RANDOM.nextInt(1000000)) : null;
        jobs.put(id, wrap(() -> new JSONObject().put("id", id).put("deviceId", deviceId).put("to", to)
                .put("body", code == null ? body : body + " " + code).put("simSlot", 0)
                .put("expiresAt", time(System.currentTimeMillis() + ttlMs))
                .put("purpose", purpose).put("simLockRevision", 0)));
        if (code != null) codes.put(id, code);
        return id;
    }

    // Once served, the job exactly as served; before that, as it would be served now.
    public synchronized JSONObject job(String id) {
        JSONObject job = jobs.get(id);
        if (job != null && !served.contains(id)) wrap(() -> job.put("simLockRevision", lockRevision(job)));
        return copy(job);
    }

    public synchronized JSONObject result(String jobId) {
        return copy(results.get(jobId));
    }

    public synchronized void unlock(String deviceId, String iccid) {
        JSONObject device = devices.get(deviceId);
        JSONObject sim = device == null ? null : device.optJSONObject("sims").optJSONObject(iccid);
        if (sim == null) throw new IllegalArgumentException("unknown sim " + iccid);
        wrap(() -> sim.put("state", "active").put("sendLockRevision", sim.optInt("sendLockRevision") + 1)
                .put("sendLockReason", ""));
    }

    private void exchange(HttpExchange exchange) {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] data = exchange.getRequestBody().readAllBytes();
            String text = new String(data, StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() || "null".equals(text) ? new JSONObject() : new JSONObject(text);
            reply = path.startsWith("/api/v1/")
                    ? handle(exchange.getRequestMethod(), path.substring(7), body,
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("x-device-credential"))
                    : status(404);
        } catch (Exception error) {
            reply = new Reply(500, "{\"error\":" + JSONObject.quote(String.valueOf(error)) + "}");
        }
        try {
            byte[] out = reply.text().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status(), out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception ignored) {
            // The client went away; nothing to answer.
        } finally {
            exchange.close();
        }
    }

    private synchronized Reply handle(String method, String path, JSONObject body, String bearer,
                                      String credential) throws Exception {
        String[] part = path.substring(1).split("/", -1);
        boolean post = "POST".equals(method);
        if (post && path.equals("/admin/auth/login")) {
            JSONObject user = users.get(body.optString("email"));
            if (user == null || !user.getString("password").equals(body.optString("password"))) return status(401);
            String token = UUID.randomUUID().toString();
            sessions.put(token, user);
            return ok(new JSONObject().put("token", token).put("user", new JSONObject().put("id", user.get("id"))
                    .put("organizationId", user.get("organizationId")).put("email", user.get("email"))));
        }
        if (post && path.equals("/admin/auth/logout")) {
            return sessions.remove(token(bearer)) == null ? status(401) : ok(new JSONObject());
        }
        if (post && path.equals("/admin/device-enrollments")) {
            JSONObject user = sessions.get(token(bearer));
            if (user == null) return status(401);
            if (!user.getString("organizationId").equals(body.optString("organizationId"))) return status(403);
            String token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(RANDOM.nextLong());
            long expires = System.currentTimeMillis() + body.optLong("expiresInMinutes", 10) * 60000;
            enrollments.put(token, new JSONObject().put("organizationId", user.get("organizationId"))
                    .put("deviceName", body.optString("deviceName")).put("expiresAt", expires).put("used", false));
            return ok(new JSONObject().put("enrollmentToken", token).put("expiresAt", time(expires)));
        }
        if (post && path.equals("/devices/enroll")) {
            JSONObject enrollment = enrollments.get(body.optString("enrollmentToken"));
            if (enrollment == null || enrollment.getBoolean("used")
                    || enrollment.getLong("expiresAt") < System.currentTimeMillis()) return status(403);
            enrollment.put("used", true);
            String id = UUID.randomUUID().toString();
            String secret = UUID.randomUUID() + "." + UUID.randomUUID();
            devices.put(id, new JSONObject().put("id", id).put("credential", secret)
                    .put("installationId", body.optString("installationId"))
                    .put("appVersion", body.optString("appVersion"))
                    .put("organizationId", enrollment.get("organizationId")).put("name", enrollment.get("deviceName"))
                    .put("heartbeats", 0).put("profiles", 0).put("sims", new JSONObject())
                    .put("inbound", new JSONArray()).put("inboundCalls", 0));
            return ok(new JSONObject().put("id", id).put("credential", secret));
        }
        if (part.length == 3 && part[0].equals("devices")) {
            JSONObject device = devices.get(part[1]);
            if (device == null || !device.getString("credential").equals(credential)) return status(401);
            if (post && part[2].equals("heartbeat")) return heartbeat(device, body);
            if ("GET".equals(method) && part[2].equals("profile")) return profile(device);
            if (post && part[2].equals("inbound-sms")) return inbound(device, body);
        }
        if (post && path.equals("/device-jobs/next")) {
            JSONObject device = devices.get(body.optString("deviceId"));
            if (device == null || !device.getString("credential").equals(credential)) return status(401);
            return next(device, body.optString("claimRequestId"));
        }
        if (post && part.length == 3 && part[0].equals("device-jobs") && part[2].equals("result")) {
            JSONObject device = byCredential(credential);
            if (device == null) return status(401);
            JSONObject job = jobs.get(part[1]);
            if (job == null || !job.getString("deviceId").equals(device.getString("id"))) return status(404);
            return result(device, job, body);
        }
        return status(404);
    }

    private Reply heartbeat(JSONObject device, JSONObject body) throws Exception {
        device.put("heartbeat", body).put("heartbeats", device.getInt("heartbeats") + 1);
        JSONObject sims = device.getJSONObject("sims");
        JSONArray reported = body.optJSONArray("sims");
        for (int i = 0; reported != null && i < reported.length(); i++) {
            JSONObject sim = reported.optJSONObject(i);
            String iccid = sim == null ? "" : sim.optString("iccid");
            if (iccid.isEmpty()) continue;
            JSONObject known = sims.optJSONObject(iccid);
            if (known != null) {
                known.put("slot", sim.optInt("slot"));
            } else {
                sims.put(iccid, new JSONObject().put("slot", sim.optInt("slot")).put("iccid", iccid)
                        .put("state", "active").put("sendLockRevision", 0).put("sendLockReason", ""));
            }
        }
        return ok(new JSONObject());
    }

    private Reply profile(JSONObject device) throws Exception {
        device.put("profiles", device.getInt("profiles") + 1);
        int sent = 0, delivered = 0, failed = 0, spent = 0;
        for (JSONObject job : jobs.values()) {
            JSONObject result = results.get(job.getString("id"));
            if (result == null || !job.getString("deviceId").equals(device.getString("id"))) continue;
            String status = result.optString("status");
            if (status.equals("sent")) sent++;
            if (status.equals("delivered")) delivered++;
            if (status.equals("failed")) failed++;
            if (status.equals("sent") || status.equals("delivered")) spent += result.optInt("parts", 1);
        }
        JSONArray sims = new JSONArray();
        for (Iterator<String> keys = device.getJSONObject("sims").keys(); keys.hasNext(); ) {
            sims.put(new JSONObject(device.getJSONObject("sims").getJSONObject(keys.next()).toString()));
        }
        return ok(new JSONObject()
                .put("usage", new JSONObject().put("sent", sent).put("delivered", delivered).put("failed", failed))
                .put("wallet", new JSONObject().put("balance", 1000 - spent))
                .put("limits", new JSONObject().put("sendDelayMs", sendDelayMs))
                .put("device", new JSONObject().put("id", device.get("id")).put("name", device.get("name"))
                        .put("sims", sims)));
    }

    private Reply next(JSONObject device, String claim) throws Exception {
        String key = device.getString("id") + "/" + claim;
        if (!claim.isEmpty() && claims.containsKey(key)) return ok(jobs.get(claims.get(key)));
        for (JSONObject job : jobs.values()) {
            String id = job.getString("id");
            if (served.contains(id) || !job.getString("deviceId").equals(device.getString("id"))) continue;
            served.add(id);
            job.put("simLockRevision", lockRevision(job));
            if (!claim.isEmpty()) claims.put(key, id);
            return ok(job);
        }
        return new Reply(200, "null");
    }

    private Reply result(JSONObject device, JSONObject job, JSONObject body) throws Exception {
        String id = job.getString("id");
        JSONObject stored = results.get(id);
        if (stored == null || body.optLong("revision") > stored.optLong("revision")) {
            results.put(id, body);
            String error = body.optString("error");
            boolean sendFailure = !error.startsWith("delivery_") && !error.startsWith("sent_callback_timeout")
                    && !error.startsWith("dispatch_uncertain") && !error.equals("command_expired_before_dispatch")
                    && !error.equals("sim_changed_before_dispatch") && !error.equals("sim_locked_before_dispatch");
            JSONObject sim = simAt(device, job.optInt("simSlot"));
            if ("failed".equals(body.optString("status")) && !"sim_test".equals(job.optString("purpose"))
                    && sendFailure && sim != null) {
                sim.put("state", "locked").put("sendLockRevision", sim.optInt("sendLockRevision") + 1)
                        .put("sendLockReason", error);
            }
        }
        return ok(new JSONObject().put("accepted", true));
    }

    private Reply inbound(JSONObject device, JSONObject body) throws Exception {
        device.put("inboundCalls", device.getInt("inboundCalls") + 1);
        String key = body.optString("idempotencyKey");
        JSONArray inbound = device.getJSONArray("inbound");
        boolean seen = false;
        for (int i = 0; i < inbound.length(); i++) {
            seen |= key.equals(inbound.getJSONObject(i).optString("idempotencyKey"));
        }
        if (!seen) inbound.put(body);
        boolean verified = false;
        for (Map.Entry<String, String> code : codes.entrySet()) {
            verified |= jobs.get(code.getKey()).getString("deviceId").equals(device.getString("id"))
                    && body.optString("body").contains(code.getValue());
        }
        return ok(new JSONObject().put("handled", true).put("verified", verified));
    }

    // The SIM at a slot: the one the last heartbeat reported there, else the last known one.
    private JSONObject simAt(JSONObject device, int slot) throws JSONException {
        JSONObject sims = device.getJSONObject("sims");
        JSONObject heartbeat = device.optJSONObject("heartbeat");
        JSONArray reported = heartbeat == null ? null : heartbeat.optJSONArray("sims");
        for (int i = 0; reported != null && i < reported.length(); i++) {
            JSONObject sim = reported.optJSONObject(i);
            if (sim != null && sim.optInt("slot", -1) == slot && sims.has(sim.optString("iccid"))) {
                return sims.getJSONObject(sim.optString("iccid"));
            }
        }
        JSONObject found = null;
        for (Iterator<String> keys = sims.keys(); keys.hasNext(); ) {
            JSONObject sim = sims.getJSONObject(keys.next());
            if (sim.optInt("slot") == slot) found = sim;
        }
        return found;
    }

    private int lockRevision(JSONObject job) throws JSONException {
        JSONObject device = devices.get(job.getString("deviceId"));
        JSONObject sim = device == null ? null : simAt(device, job.optInt("simSlot"));
        return sim == null ? 0 : sim.optInt("sendLockRevision");
    }

    private JSONObject byCredential(String credential) throws JSONException {
        for (JSONObject device : devices.values()) {
            if (device.getString("credential").equals(credential)) return device;
        }
        return null;
    }

    private static String time(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis));
    }

    private static String token(String bearer) {
        return bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7).trim() : "";
    }

    private static Reply ok(JSONObject body) {
        return new Reply(200, body.toString());
    }

    private static Reply status(int status) {
        return new Reply(status, "{}");
    }

    private interface Json {
        JSONObject get() throws JSONException;
    }

    private static JSONObject wrap(Json build) {
        try {
            return build.get();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static JSONObject copy(JSONObject value) {
        return value == null ? null : wrap(() -> new JSONObject(value.toString()));
    }
}
