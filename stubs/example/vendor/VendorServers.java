/*
 * Stand-in for the vendor's update server (https://api.vendor.example) and its native release service
 * (https://vendor.example), which cannot be had here. It runs in the test JVM on loopback only: a JDK
 * HttpsServer answers for both hosts, behind a small CONNECT front that https.proxyHost/https.proxyPort
 * name, and HttpsURLConnection's default socket factory trusts its certificate. Releases are signed
 * with the Ed25519 key whose public half is in src/main/assets/hotupdate-native.json.
 */
package example.vendor;

import com.google.crypto.tink.subtle.Ed25519Sign;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VendorServers {
  private static final String KEY_ID = "qa-1";
  private static final String PRIVATE_KEY = "dkAqlIqJvdbFkS4V2qzruJmHvRKeew0pbNeXdENj56o";
  private static final String ORIGIN = "https://api.vendor.example";
  private static VendorServers running;

  private final Map<String, Release> releases = new ConcurrentHashMap<>();
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final List<JSONObject> nativeReleases = new CopyOnWriteArrayList<>();
  private final List<JSONObject> events = new CopyOnWriteArrayList<>();

  private static final class Release {
    String id, sha256;
    JSONObject identity, envelope;
    int sequence;
    long expiresAt;
    List<String> installationHashes;
  }

  /** Starts both servers once per JVM and points the JVM's HTTPS settings at them. */
  public static synchronized VendorServers start() throws Exception {
    if (running != null) return running;
    HeldCertificate certificate = new HeldCertificate.Builder()
      .addSubjectAlternativeName("api.vendor.example")
      .addSubjectAlternativeName("vendor.example")
      .build();
    InetAddress loopback = InetAddress.getLoopbackAddress();
    HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(
      new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()));
    VendorServers servers = new VendorServers();
    https.createContext("/", servers::handle);
    https.setExecutor(Executors.newCachedThreadPool(VendorServers::daemon));
    https.start();
    ServerSocket front = new ServerSocket(0, 50, loopback);
    daemon(() -> {
      while (true) {
        try {
          Socket client = front.accept();
          daemon(() -> tunnel(client, https.getAddress())).start();
        } catch (IOException error) {
          return;
        }
      }
    }).start();
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
      .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    System.setProperty("https.proxyHost", loopback.getHostAddress());
    System.setProperty("https.proxyPort", String.valueOf(front.getLocalPort()));
    return running = servers;
  }

  /** Forgets every release, file and event. */
  public void reset() {
    releases.clear();
    files.clear();
    nativeReleases.clear();
    events.clear();
  }

  /**
   * Publishes an artifact for one identity and sequence, open to the given installations, and
   * returns its signed envelope. The stand-in serves the array it is given, as it is when fetched.
   */
  public JSONObject publish(JSONObject identity, String version, int sequence, byte[] artifact,
                            String... installationIds) throws Exception {
    Release release = new Release();
    release.id = UUID.randomUUID().toString();
    release.identity = identity;
    release.sequence = sequence;
    release.sha256 = hex("SHA-256", artifact);
    long now = System.currentTimeMillis();
    release.expiresAt = now + 86400000L;
    release.installationHashes = new ArrayList<>();
    for (String installation : installationIds)
      release.installationHashes.add(hex("SHA-256", installation.getBytes(StandardCharsets.UTF_8)));
    JSONObject manifest = new JSONObject()
      .put("protocol", 1)
      .put("release_id", release.id)
      .put("issued_at", now)
      .put("expires_at", release.expiresAt)
      .put("target", identity)
      .put("resource", new JSONObject().put("version", version).put("sequence", sequence))
      .put("artifact", new JSONObject().put("url", ORIGIN + "/files/" + release.sha256 + ".wgt")
        .put("sha256", release.sha256).put("size", artifact.length))
      .put("title", "Resource " + version)
      .put("notes", "Resource " + version + " for build " + identity.getString("native_build"))
      // A build of the stand-in has no source tree, so the artifact's SHA-1 names its revision.
      .put("source_revision", hex("SHA-1", artifact))
      .put("audience", new JSONObject().put("kind", "allowlist")
        .put("installation_hashes", new JSONArray(release.installationHashes)));
    release.envelope = sign(manifest.toString().getBytes(StandardCharsets.UTF_8));
    files.put(release.sha256, artifact);
    releases.put(release.id, release);
    return release.envelope;
  }

  /** Publishes a native app release for one platform and channel of the release service. */
  public void publishNative(String platform, String channel, JSONObject release) throws Exception {
    nativeReleases.add(new JSONObject(release.toString()).put("platform", platform).put("channel", channel));
  }

  /** Signs "TATE-HOTUPDATE-V1\n" + payload and wraps both in an envelope. */
  public JSONObject sign(byte[] payload) throws Exception {
    byte[] prefix = "TATE-HOTUPDATE-V1\n".getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    message.write(prefix);
    message.write(payload);
    byte[] signature = new Ed25519Sign(Base64.getUrlDecoder().decode(PRIVATE_KEY)).sign(message.toByteArray());
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    return new JSONObject()
      .put("algorithm", "Ed25519")
      .put("key_id", KEY_ID)
      .put("payload", encoder.encodeToString(payload))
      .put("signature", encoder.encodeToString(signature));
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] answer;
    int status = 200;
    try {
      answer = answer(exchange);
      if (answer == null) status = 404;
    } catch (Exception error) {
      answer = null;
      status = 400;
    }
    try (exchange) {
      exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
      if (answer != null) exchange.getResponseBody().write(answer);
    }
  }

  private byte[] answer(HttpExchange exchange) throws Exception {
    String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    JSONObject result = null;
    if (host.equals("vendor.example") && method.equals("GET") && path.equals("/api/v1/app/releases")) {
      result = official(exchange.getRequestURI().getQuery());
    } else if (host.equals("api.vendor.example") && method.equals("GET") && path.matches("/files/[a-f0-9]{64}\\.wgt")) {
      return files.get(path.substring(7, 71));
    } else if (host.equals("api.vendor.example") && method.equals("POST") && path.startsWith("/api/v1/updates/")) {
      JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      switch (path.substring(16)) {
        case "check": result = check(body); break;
        case "revalidate": result = revalidate(body); break;
        case "events": events.add(body); result = new JSONObject().put("stored", events.size()); break;
      }
    }
    return result == null ? null : result.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** The newest release for the identity above the current sequence that admits the installation. */
  private JSONObject check(JSONObject body) throws Exception {
    String installation = hex("SHA-256", body.getString("installation_id").getBytes(StandardCharsets.UTF_8));
    int current = body.getJSONObject("resource").getInt("sequence");
    Release newest = null;
    for (Release release : releases.values()) {
      if (release.sequence > current && release.expiresAt > System.currentTimeMillis()
        && sameJson(release.identity, body.getJSONObject("identity"))
        && release.installationHashes.contains(installation)
        && (newest == null || release.sequence > newest.sequence)) newest = release;
    }
    return new JSONObject()
      .put("update", newest != null)
      .put("release_id", newest == null ? JSONObject.NULL : newest.id)
      .put("envelope", newest == null ? JSONObject.NULL : newest.envelope);
  }

  private JSONObject revalidate(JSONObject body) throws Exception {
    Release release = releases.get(body.getString("release_id"));
    boolean install = release != null && release.expiresAt > System.currentTimeMillis()
      && sameJson(release.identity, body.getJSONObject("identity"))
      && release.sha256.equals(body.getString("artifact_sha256"));
    return new JSONObject()
      .put("decision", install ? "install" : "reject")
      .put("request_id", body.getString("request_id"))
      .put("release_id", body.getString("release_id"))
      .put("artifact_sha256", body.getString("artifact_sha256"));
  }

  private JSONObject official(String query) throws Exception {
    String platform = null, channel = null;
    for (String pair : query == null ? new String[0] : query.split("&")) {
      if (pair.startsWith("platform=")) platform = pair.substring(9);
      if (pair.startsWith("channel=")) channel = pair.substring(8);
    }
    JSONArray matching = new JSONArray();
    for (JSONObject release : nativeReleases) {
      if (release.getString("platform").equals(platform) && release.getString("channel").equals(channel))
        matching.put(release);
    }
    return new JSONObject().put("releases", matching);
  }

  private static boolean sameJson(JSONObject expected, JSONObject actual) {
    if (expected.length() != actual.length()) return false;
    for (Iterator<String> keys = expected.keys(); keys.hasNext(); ) {
      String key = keys.next();
      if (!expected.opt(key).equals(actual.opt(key))) return false;
    }
    return true;
  }

  private static String hex(String algorithm, byte[] bytes) throws Exception {
    StringBuilder output = new StringBuilder();
    for (byte value : MessageDigest.getInstance(algorithm).digest(bytes)) output.append(String.format("%02x", value & 0xff));
    return output.toString();
  }

  /** Reads one CONNECT request, answers it and pipes the connection to the HTTPS server both ways. */
  private static void tunnel(Socket client, InetSocketAddress target) {
    try (client; Socket server = new Socket(target.getAddress(), target.getPort())) {
      InputStream input = client.getInputStream();
      StringBuilder head = new StringBuilder();
      while (!head.toString().endsWith("\r\n\r\n")) {
        int next = input.read();
        if (next < 0) return;
        head.append((char) next);
      }
      if (!head.toString().matches("(?s)CONNECT (api\\.)?vendor\\.example:443 .*")) {
        client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      Thread upstream = daemon(() -> pipe(input, server));
      upstream.start();
      pipe(server.getInputStream(), client);
      upstream.join();
    } catch (Exception ignored) {
      // The peer closed the connection.
    }
  }

  private static void pipe(InputStream input, Socket output) {
    try {
      input.transferTo(output.getOutputStream());
      output.shutdownOutput();
    } catch (IOException ignored) {
      // The peer closed the connection.
    }
  }

  private static Thread daemon(Runnable task) {
    Thread thread = new Thread(task, "VendorServers");
    thread.setDaemon(true);
    return thread;
  }
}
