/*
 * Implements the native side of a hot-update flow. A JSON request string is dispatched by its "op"
 * field to handlers that report device and resource state, run bounded HTTP transfers in the
 * background, verify a signed release manifest, stage the downloaded artifact and record it as
 * pending until the caller confirms it healthy. Every call goes through the synchronized static
 * invoke, which lazily builds one instance and turns any failure into an {"error": CODE} object.
 * Network work runs as Transfer tasks tracked by id, bounded by a process-wide four-permit
 * semaphore, a worker pool, a deadline scheduler and a shared cleanup pool. Installing needs two
 * successful transfers from the same instance: an artifact download, and a revalidate response
 * that acts as a permit honoured only in the foreground, within the same pause epoch and under 30
 * seconds old. The active and pending resource records live in SharedPreferences under a key
 * derived from the native fingerprint.
 */
package com.taltedor.xiaotankuaishou.update;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;

import com.google.crypto.tink.subtle.Ed25519Verify;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TateUpdateBridge {
    /**
     * Every request URL except the official release query is built from this origin, and
     * construction fails unless the bundled metadata names exactly the same value.
     */
    private static final String ORIGIN = "https://api.vendor.example";
    /**
     * Process-wide cap on in-flight transfers. A permit is taken in the network op and returned by
     * releaseSlotIfFinished only after the worker has finished and teardown cleanup has run, so a
     * finished task keeps its permit until the caller cancels it.
     */
    private static final Semaphore slots = new Semaphore(4);
    /**
     * Two daemon threads with a queue of eight; DiscardPolicy silently drops any task submitted
     * while both threads are busy and the queue is full.
     */
    private static final ExecutorService cleanup = new ThreadPoolExecutor(
      2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8), r -> {
      Thread t = new Thread(r, "TateUpdateCleanup");
      t.setDaemon(true);
      return t;
    }, new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Built on the first successful invoke and reused afterwards; it is only read or written under
     * invoke's class lock.
     */
    private static TateUpdateBridge instance;

    /**
     * Per-instance session directory under no-backup storage. Every transfer and install directory
     * is created below it, and it only appears on disk when the first transfer calls mkdirs.
     */
    private final File root;
    private final SharedPreferences preferences;
    /**
     * Random id persisted across launches and reported to the caller as installation_id.
     */
    private final String installation;
    /**
     * Parsed bundled metadata asset, which supplies api_origin, builtin_resource, identity, keys
     * and manifest_capabilities.
     */
    private final JSONObject metadata;
    private final JSONObject identity;
    /**
     * Preference key of the active resource record; the pending record uses the same key plus
     * ".pending".
     */
    private final String stateKey;
    /**
     * Tasks by id. It is only touched from perform, which runs under invoke's class lock, and
     * entries are removed only by the cancel op or a rejected submit.
     */
    private final Map<String, Transfer> transfers = new HashMap<>();
    /**
     * Three threads plus a queue of four. When both are full, execute throws
     * RejectedExecutionException, which the network op handles.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(
      3, 3, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4));
    private final ScheduledThreadPoolExecutor deadlines = new ScheduledThreadPoolExecutor(1);
    /**
     * Incremented on every activity pause. A permit records the value it was created under, and
     * checkPermit rejects it once the two differ.
     */
    private volatile long epoch = 0;
    private volatile boolean foreground;

    private TateUpdateBridge(Activity activity) throws Exception {
      // Cancelled deadline futures are removed from the scheduler queue at once instead of waiting
      // there until their delay elapses.
      deadlines.setRemoveOnCancelPolicy(true);
      Context app = activity.getApplicationContext();
      File parent = new File(app.getNoBackupFilesDir(), "TateHotUpdate");
      // The random name is chosen before the sweep below is queued, so the sweep can recognise and
      // skip the current session.
      root = new File(parent, "session-" + UUID.randomUUID());
      // Remove leftovers of earlier sessions in the background.
      cleanup.execute(() -> {
        File[] stale = parent.listFiles();
        if (stale != null) for (File path : stale) {
          // Everything in the parent except this session is deleted recursively; the current root
          // usually does not exist yet at this point.
          if (!path.equals(root)) delete(path);
        }
      });
      preferences = app.getSharedPreferences("TateHotUpdate", Context.MODE_PRIVATE);
      // Reuses the stored id if there is one; otherwise a fresh UUID is persisted. A failed commit
      // aborts construction with NATIVE_ERROR, so no call runs with an id that was not saved.
      installation = preferences.getString("installation", UUID.randomUUID().toString());
      if (!preferences.edit().putString("installation", installation).commit())
        throw new Exception("NATIVE_ERROR");
      InputStream raw = app.getAssets().open("hotupdate-native.json");
      try {
        // The asset is capped at 131072 bytes; a larger file fails with SIZE_MISMATCH from
        // readBounded.
        metadata = new JSONObject(new String(readBounded(raw, 131072), StandardCharsets.UTF_8));
      } finally { raw.close(); }
      // The bundled resource must have sequence 0. Any manifest has sequence 1 or more, so a
      // verified update always outranks it.
      if (!ORIGIN.equals(metadata.getString("api_origin"))
        || metadata.getJSONObject("builtin_resource").getInt("sequence") != 0)
        throw new Exception("INVALID_IDENTITY");
      identity = metadata.getJSONObject("identity");
      PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
      // Identity must match the running package exactly, with the build compared as a decimal
      // string; for example, versionCode 152 must appear as "152".
      if (!identity.getString("application_id").equals(app.getPackageName())
        || !identity.getString("native_version").equals(packageInfo.versionName)
        || !identity.getString("native_build").equals(String.valueOf(packageInfo.versionCode)))
        throw new Exception("INVALID_IDENTITY");
      // Keying by native fingerprint means a record stored under a different fingerprint is never
      // read back; active() then falls back to the builtin resource.
      stateKey = "resource." + identity.getString("native_fingerprint");
      // Seeds the flag from window focus because the lifecycle callbacks only report later
      // transitions.
      foreground = activity.hasWindowFocus();
      // Every pause bumps the epoch so permits issued before it become stale.
      activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity activity, Bundle state) { }
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { foreground = true; }
        public void onActivityPaused(Activity activity) { foreground = false; epoch++; }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        public void onActivityDestroyed(Activity activity) { }
      });
    }

    /**
     * Single entry point. The class lock serialises construction and every operation, so the
     * transfer map and preference edits are never used by two invoke calls at once. A failed
     * construction leaves instance null and is retried on the next call. Exception messages that
     * are an upper-case code of 1 to 64 letters or underscores pass through; anything else,
     * including JSON parse errors, becomes NATIVE_ERROR.
     */
    public static synchronized String invoke(Activity activity, String input) {
      try {
        if (instance == null) instance = new TateUpdateBridge(activity);
        return instance.perform(new JSONObject(input)).toString();
      } catch (Exception error) {
        String code = error.getMessage() == null || !error.getMessage().matches("[A-Z_]{1,64}")
          ? "NATIVE_ERROR" : error.getMessage();
        // If building the error object itself throws, a fixed literal with the same shape is
        // returned.
        try { return new JSONObject().put("error", code).toString(); }
        catch (Exception ignored) { return "{\"error\":\"NATIVE_ERROR\"}"; }
      }
    }

    private JSONObject active() throws Exception {
      // Falls back to the bundled builtin_resource, which has sequence 0, until a pending record
      // has been promoted by the healthy op.
      return new JSONObject(preferences.getString(stateKey, metadata.getJSONObject("builtin_resource").toString()));
    }

    private JSONObject context() throws Exception {
      String pending = preferences.getString(stateKey + ".pending", null);
      // pending is JSON null when no install awaits confirmation. uptime_ms and foreground_epoch
      // use the same clock and counter as prepare's expiry values, so the caller can compare them.
      return new JSONObject()
        .put("api_origin", ORIGIN)
        .put("identity", identity)
        .put("keys", metadata.getJSONArray("keys"))
        .put("installation_id", installation)
        .put("resource", active())
        .put("pending", pending == null ? JSONObject.NULL : new JSONObject(pending))
        .put("manifest_capabilities", metadata.getString("manifest_capabilities"))
        .put("uptime_ms", SystemClock.elapsedRealtime())
        .put("foreground_epoch", epoch)
        .put("foreground", foreground)
        .put("recovery_mode", "none");
    }

    private JSONObject perform(JSONObject request) throws Exception {
      // Unknown ops fall through every branch to the final check and fail with INVALID_REQUEST.
      String operation = request.getString("op");
      if (operation.equals("context")) return context();
      if (operation.equals("uuid")) return new JSONObject().put("value", UUID.randomUUID().toString());
      if (operation.equals("network")) {
        int active = 0;
        // Counts running tasks of this instance before the global semaphore is tried, so either
        // limit can answer BUSY.
        for (Transfer transfer : transfers.values()) if (transfer.state.equals("running")) active++;
        if (active >= 4) throw new Exception("BUSY");
        String kind = request.getString("kind");
        String url;
        String body = null;
        // Default response cap of 64 KiB for non-artifact kinds; artifacts replace it with their
        // declared size.
        long expected = 65536;
        if (kind.equals("artifact")) {
          String hash = request.getString("sha256");
          expected = request.getLong("size");
          url = request.getString("url");
          // The URL must be exactly ORIGIN/files/<hash>.wgt and the size between 22 bytes and 30
          // MiB. For example, a size of 21 or an upper-case hex hash is rejected.
          if (!hash.matches("[a-f0-9]{64}") || expected < 22 || expected > 31457280
            || !url.equals(ORIGIN + "/files/" + hash + ".wgt")) throw new Exception("INVALID_ARTIFACT");
        } else if (kind.equals("official")) {
          if (!request.getString("provider").equals("direct-android")) throw new Exception("INVALID_REQUEST");
          // The millisecond timestamp makes every official request URL distinct.
          url = "https://vendor.example/api/v1/app/releases?platform=android&channel=direct-android&_=" + System.currentTimeMillis();
        } else if (Arrays.asList("check", "revalidate", "events").contains(kind)) {
          url = ORIGIN + "/api/v1/updates/" + kind;
          body = request.getString("body");
          // The limit is on the UTF-8 byte length of the POST body, not on its character count.
          if (body.getBytes(StandardCharsets.UTF_8).length > 16384) throw new Exception("INVALID_REQUEST");
        } else throw new Exception("INVALID_REQUEST");
        String id = UUID.randomUUID().toString();
        File directory = new File(root, id);
        // Non-blocking: when all four global permits are taken, the request fails at once with
        // BUSY.
        if (!slots.tryAcquire()) throw new Exception("BUSY");
        Transfer transfer = new Transfer(id, kind, url, body, expected, directory, epoch);
        // Marks this task as holding a permit, so releaseSlotIfFinished returns exactly one permit
        // for it.
        transfer.ownsSlot = true;
        transfers.put(id, transfer);
        // The deadline is armed before the task is submitted. If it fires first, timeout marks the
        // task failed and tears it down.
        transfer.deadline = deadlines.schedule(transfer::timeout, transfer.budget(), TimeUnit.MILLISECONDS);
        try {
          workers.execute(transfer);
        } catch (RejectedExecutionException error) {
          transfers.remove(id);
          transfer.workerFinished = true;
          transfer.cancel();
          throw new Exception("BUSY");
        }
        return new JSONObject().put("task_id", id);
      }
      // Unknown or cancelled ids fail with CANCELLED through task().
      if (operation.equals("poll")) return task(request).snapshot();
      if (operation.equals("cancel")) {
        // Cancelling an unknown or already removed id still answers ok.
        Transfer transfer = transfers.remove(request.getString("task_id"));
        if (transfer != null) transfer.cancel();
        return ok();
      }
      if (operation.equals("read")) {
        Transfer transfer = task(request);
        int offset = request.getInt("offset");
        int length = request.getInt("length");
        // Only a successful artifact can be read. offset plus length is summed as a long so a
        // large offset cannot wrap past the bound; with expected 100, offset 90 and length 10 is
        // allowed but length 11 is not.
        if (!transfer.state.equals("success") || !transfer.kind.equals("artifact")
          || offset < 0 || length < 1 || length > 196608 || (long) offset + length > transfer.expected)
          throw new Exception("INVALID_FILE");
        byte[] bytes = new byte[length];
        try (RandomAccessFile file = new RandomAccessFile(transfer.file, "r")) {
          file.seek(offset);
          file.readFully(bytes);
        }
        // Each read returns at most 196608 bytes as base64 without line breaks.
        return new JSONObject().put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
      }
      if (operation.equals("prepareInstall")) return prepare(request);
      if (operation.equals("installFailed")) {
        // Drops only the pending record; the active resource stays as it was.
        if (!preferences.edit().remove(stateKey + ".pending").commit()) throw new Exception("NATIVE_ERROR");
        return ok();
      }
      if (!operation.equals("healthy")) throw new Exception("INVALID_REQUEST");
      String version = request.getString("version");
      String pending = preferences.getString(stateKey + ".pending", null);
      // A version matching the pending record promotes it to active and clears pending in one
      // commit. Otherwise the version must equal the active one, and any pending record left over
      // is discarded.
      if (pending != null && new JSONObject(pending).getString("version").equals(version)) {
        if (!preferences.edit().putString(stateKey, pending).remove(stateKey + ".pending").commit())
          throw new Exception("NATIVE_ERROR");
      } else if (!active().getString("version").equals(version)) {
        throw new Exception("RESOURCE_MISMATCH");
      } else if (pending != null && !preferences.edit().remove(stateKey + ".pending").commit()) {
        throw new Exception("NATIVE_ERROR");
      }
      return ok();
    }

    private Transfer task(JSONObject request) throws Exception {
      Transfer transfer = transfers.get(request.getString("task_id"));
      // Ids removed by cancel and ids never issued are both reported as CANCELLED.
      if (transfer == null) throw new Exception("CANCELLED");
      return transfer;
    }

      /**
       * Turns a finished artifact download and a finished revalidate permit into a staged
       * read-only copy plus a pending record. The manifest signature is checked first. Then the
       * permit's sent request and its server response must agree with the manifest on identity,
       * release id and digest, and the new sequence must be above the active one. Permit freshness
       * is checked before and after the copy, so a pause or expiry of the 30-second window during
       * the copy aborts it.
       */
      private JSONObject prepare(JSONObject request) throws Exception {
        Transfer artifact = task(request);
        Transfer permit = transfers.get(request.getString("permit_id"));
        if (!artifact.kind.equals("artifact") || !artifact.state.equals("success")
          || permit == null || !permit.kind.equals("revalidate") || !permit.state.equals("success"))
          throw new Exception("INVALID_PERMIT");

        JSONObject manifest = verifiedManifest(request.getJSONObject("envelope"));
        JSONObject artifactManifest = manifest.getJSONObject("artifact");
        JSONObject resource = manifest.getJSONObject("resource");
        // authoritative is the body the server returned for the revalidate request, while
        // submitted is the body this device sent.
        JSONObject authoritative = new JSONObject(permit.response);
        JSONObject submitted = new JSONObject(permit.requestBody);
        String digest = artifactManifest.getString("sha256");
        String releaseId = manifest.getString("release_id");

        if (!sameIdentity(manifest.getJSONObject("target"))
          || !sameIdentity(submitted.getJSONObject("identity"))
          || !authoritative.getString("decision").equals("install")
          || !submitted.getString("request_id").equals(authoritative.getString("request_id"))
          || !releaseId.equals(authoritative.getString("release_id"))
          || !releaseId.equals(submitted.getString("release_id"))
          || !digest.equals(authoritative.getString("artifact_sha256"))
          || !digest.equals(submitted.getString("artifact_sha256"))
          || !digest.matches("[a-f0-9]{64}")
          || resource.getInt("sequence") <= active().getInt("sequence")
          || manifest.getLong("expires_at") <= System.currentTimeMillis())
          throw new Exception("INVALID_PERMIT");

        // Requires at least 128 MiB free before copying.
        if (root.getUsableSpace() < 134217728) throw new Exception("LOW_STORAGE");
        checkPermit(permit);
        // The file is re-hashed here instead of relying on the transfer result, and its length
        // must equal the manifest size.
        if (artifact.file.length() != artifactManifest.getLong("size") || !digest(artifact.file).equals(digest))
          throw new Exception("HASH_MISMATCH");

        File session = new File(root, "install-" + UUID.randomUUID());
        if (!session.mkdir()) throw new Exception("INVALID_FILE");
        File installed = new File(session, "release.wgt");
        try (InputStream input = new FileInputStream(artifact.file);
             FileOutputStream output = new FileOutputStream(installed)) {
          byte[] buffer = new byte[65536];
          for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
          // Flushes the copy to disk before it is made read-only and hashed again.
          output.getFD().sync();
        }
        // The file and its directory are made read-only for all users and the copy is hashed
        // again. Any failure removes the whole install directory.
        if (!installed.setWritable(false, false) || !session.setWritable(false, false)
          || !digest(installed).equals(digest)) {
          delete(session);
          throw new Exception("INVALID_FILE");
        }
        // Second freshness check after the slow copy; a stale permit also removes the staged
        // directory.
        try { checkPermit(permit); } catch (Exception error) { delete(session); throw error; }
        JSONObject pending = new JSONObject()
          .put("version", resource.getString("version"))
          .put("sequence", resource.getInt("sequence"))
          .put("release_id", releaseId)
          .put("sha256", digest);
        // Only pending is written; the active record changes when the healthy op later reports
        // this version.
        if (!preferences.edit().putString(stateKey + ".pending", pending.toString()).commit()) {
          delete(session);
          throw new Exception("NATIVE_ERROR");
        }
        return new JSONObject()
          .put("path", installed.getAbsolutePath())
          .put("uptime_ms", SystemClock.elapsedRealtime())
          .put("expires_uptime_ms", permit.started + 30000)
          .put("foreground_epoch", epoch);
      }

      // Any failure while checking the envelope or its manifest is reported as BAD_SIGNATURE.
      private JSONObject verifiedManifest(JSONObject envelope) throws Exception {
        // Checks run in order: envelope shape, key lookup, Ed25519 verification over the raw
        // payload bytes, then strict parsing and field checks of the decoded manifest. The payload
        // is not parsed until its signature has verified.
        try {
        // The envelope must have exactly these four fields and no others.
        exactFields(envelope, "algorithm", "key_id", "payload", "signature");
        if (!"Ed25519".equals(strictString(envelope, "algorithm"))) throw new Exception("BAD_SIGNATURE");
        String keyId = strictString(envelope, "key_id");
        String environment = strictString(identity, "environment");
        // The environment comes from the bundled identity, not from the envelope, and must be qa
        // or production.
        if (!keyId.matches("[A-Za-z0-9_-]{1,128}") || !Arrays.asList("qa", "production").contains(environment))
          throw new Exception("BAD_SIGNATURE");

        JSONArray keys = metadata.getJSONArray("keys");
        JSONObject key = null;
        // One to eight bundled keys. A key id that matches twice, or a match for the wrong
        // environment or algorithm, is rejected instead of being skipped.
        if (keys.length() < 1 || keys.length() > 8) throw new Exception("BAD_SIGNATURE");
        for (int index = 0; index < keys.length(); index++) {
          JSONObject candidate = keys.getJSONObject(index);
          if (keyId.equals(strictString(candidate, "key_id"))) {
            if (key != null || !environment.equals(strictString(candidate, "environment"))
              || !"Ed25519".equals(strictString(candidate, "algorithm")))
              throw new Exception("BAD_SIGNATURE");
            key = candidate;
          }
        }
        if (key == null) throw new Exception("BAD_SIGNATURE");
        // Payload: up to 60000 characters of any decoded length. Signature: at most 86 characters
        // decoding to exactly 64 bytes. Public key: at most 43 characters decoding to exactly 32
        // bytes, since 32 bytes take 43 unpadded characters and 64 take 86.
        byte[] payload = canonicalBase64(strictString(envelope, "payload"), 60000, -1);
        byte[] signature = canonicalBase64(strictString(envelope, "signature"), 86, 64);
        byte[] publicKey = canonicalBase64(strictString(key, "public_key_base64url"), 43, 32);
        // The signature covers a fixed domain prefix followed by the raw payload.
        byte[] prefix = "TATE-HOTUPDATE-V1\n".getBytes(StandardCharsets.UTF_8);
        // The message is the prefix bytes followed by the payload bytes, with no separator added.
        byte[] message = Arrays.copyOf(prefix, prefix.length + payload.length);
        System.arraycopy(payload, 0, message, prefix.length, payload.length);
        // Throws when the signature does not match; the outer catch turns that into BAD_SIGNATURE.
        new Ed25519Verify(publicKey).verify(signature, message);

        // Invalid UTF-8 in the payload throws here instead of being replaced with substitution
        // characters.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT);
        JSONObject manifest;
        try (JsonReader reader = new JsonReader(
          new StringReader(decoder.decode(ByteBuffer.wrap(payload)).toString()))) {
          reader.setStrictness(Strictness.STRICT);
          // The one-element array is a node counter shared by every level of the recursion.
          Object document = strictJson(reader, 0, new int[] { 0 });
          // The top level must be an object with nothing after it.
          if (!(document instanceof JSONObject) || reader.peek() != JsonToken.END_DOCUMENT)
            throw new Exception("BAD_SIGNATURE");
          manifest = (JSONObject) document;
        }
        // Exactly these eleven top-level fields, with no extras.
        exactFields(manifest, "protocol", "release_id", "issued_at", "expires_at", "target", "resource",
          "artifact", "title", "notes", "source_revision", "audience");
        // protocol must be 1, and release_id must be a lower-case UUID in version-4 form.
        if (strictLong(manifest, "protocol", 1, 1) != 1
          || !strictString(manifest, "release_id").matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
          || !sameIdentity(manifest.getJSONObject("target"))) throw new Exception("BAD_SIGNATURE");
        long issued = strictLong(manifest, "issued_at", 0, 9007199254740991L);
        long expires = strictLong(manifest, "expires_at", 0, 9007199254740991L);
        long now = System.currentTimeMillis();
        // issued_at may be at most five minutes ahead of the device clock, expiry must be in the
        // future and after issue, and the span may be at most seven days; a manifest issued now
        // that expires in eight days is refused.
        if (issued > now + 300000L || expires <= now || expires <= issued || expires - issued > 604800000L)
          throw new Exception("BAD_SIGNATURE");
        JSONObject resource = manifest.getJSONObject("resource");
        JSONObject artifact = manifest.getJSONObject("artifact");
        JSONObject audience = manifest.getJSONObject("audience");
        exactFields(resource, "version", "sequence");
        exactFields(artifact, "url", "sha256", "size");
        // Three or four dot-separated numbers of up to nine digits, with no leading zeros;
        // "1.02.3" is refused.
        if (!strictString(resource, "version").matches("(0|[1-9][0-9]{0,8})(\\.(0|[1-9][0-9]{0,8})){2,3}"))
          throw new Exception("BAD_SIGNATURE");
        long sequence = strictLong(resource, "sequence", 1, 999999);
        long build = Long.parseLong(strictString(identity, "native_build"));
        // For native builds 150 to 999, the version must equal native_version + "." + (build ×
        // 1000000 + sequence). For example, native 2.4.0, build 152 and sequence 7 give
        // "2.4.0.152000007". Builds above 999 are refused, and builds below 150 skip this check.
        if (build >= 150 && (build > 999
          || !strictString(resource, "version").equals(strictString(identity, "native_version") + "." + (build * 1000000L + sequence))))
          throw new Exception("BAD_SIGNATURE");
        // Only the range is enforced here; prepare compares the real file length with this value.
        strictLong(artifact, "size", 1, 31457280);
        String sha256 = strictString(artifact, "sha256");
        // The artifact URL must be derived from its own hash, and source_revision must be 40
        // lower-case hex characters.
        if (!sha256.matches("[a-f0-9]{64}")
          || !(ORIGIN + "/files/" + sha256 + ".wgt").equals(strictString(artifact, "url"))
          || !strictString(manifest, "source_revision").matches("[a-f0-9]{40}"))
          throw new Exception("BAD_SIGNATURE");
        String title = strictString(manifest, "title");
        String notes = strictString(manifest, "notes");
        // Lengths are counted in UTF-16 chars, not in bytes.
        if (title.isEmpty() || title.length() > 80 || notes.isEmpty() || notes.length() > 2000)
          throw new Exception("BAD_SIGNATURE");

        if ("allowlist".equals(strictString(audience, "kind"))) {
          // An allowlist holds 1 to 500 distinct lower-case 64-hex strings; a duplicate entry
          // fails through the Set.add result.
          exactFields(audience, "kind", "installation_hashes");
          JSONArray hashes = audience.getJSONArray("installation_hashes");
          Set<String> values = new HashSet<>();
          if (hashes.length() < 1 || hashes.length() > 500) throw new Exception("BAD_SIGNATURE");
          for (int index = 0; index < hashes.length(); index++) {
            Object value = hashes.get(index);
            if (!(value instanceof String) || !((String) value).matches("[a-f0-9]{64}") || !values.add((String) value))
              throw new Exception("BAD_SIGNATURE");
          }
        } else {
          // Any other audience must be a production rollout with a UUID-form salt and between 1
          // and 10000 basis points.
          exactFields(audience, "kind", "salt", "basis_points");
          if (!"production".equals(environment) || !"rollout".equals(strictString(audience, "kind"))
            || !strictString(audience, "salt").matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"))
            throw new Exception("BAD_SIGNATURE");
          strictLong(audience, "basis_points", 1, 10000);
        }
        return manifest;
        } catch (Exception error) {
          throw new Exception("BAD_SIGNATURE");
        }
      }

      private static String strictString(JSONObject value, String field) throws Exception {
        // Unlike getString, no number or other type is turned into text; a missing field throws
        // from get.
        Object found = value.get(field);
        if (!(found instanceof String)) throw new Exception();
        return (String) found;
      }

      private static long strictLong(JSONObject value, String field, long minimum, long maximum) throws Exception {
        Object found = value.get(field);
        // Accepts only the Integer or Long values that strictJson produces, so a Double or a
        // numeric string fails even when in range. Both bounds are inclusive.
        if (!(found instanceof Long) && !(found instanceof Integer)) throw new Exception();
        long result = ((Number) found).longValue();
        if (result < minimum || result > maximum) throw new Exception();
        return result;
      }

      private static void exactFields(JSONObject value, String... fields) throws Exception {
        // Equal size plus every listed name present means no key is missing and none is extra.
        if (value.length() != fields.length) throw new Exception();
        for (String field : fields) if (!value.has(field)) throw new Exception();
      }

      // Accepts only unpadded URL-safe base64 that re-encodes to exactly the same text.
      private static byte[] canonicalBase64(String value, int maximumLength, int exactLength) throws Exception {
        // Rejects empty input, overlong input, padding, whitespace and the standard-alphabet + and
        // / before decoding. exactLength -1 allows any decoded length. Re-encoding also catches a
        // final character whose unused low bits are set.
        if (value.isEmpty() || value.length() > maximumLength || !value.matches("[A-Za-z0-9_-]+")) throw new Exception();
        byte[] decoded = Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        if ((exactLength >= 0 && decoded.length != exactLength)
          || !Base64.encodeToString(decoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).equals(value))
          throw new Exception();
        return decoded;
      }

      // Parses a limited JSON subset: objects without duplicate keys, arrays, strings and non-negative integers.
      private static Object strictJson(JsonReader reader, int depth, int[] nodes) throws Exception {
        // Limits nesting to 12 levels and the whole document to 2048 values, counting every
        // object, array, string and number.
        if (depth > 12 || ++nodes[0] > 2048) throw new Exception();
        switch (reader.peek()) {
          case BEGIN_OBJECT: {
            JSONObject result = new JSONObject();
            Set<String> seen = new HashSet<>();
            reader.beginObject();
            while (reader.hasNext()) {
              String name = reader.nextName();
              // A repeated key fails instead of letting the later value silently overwrite the
              // earlier one.
              if (!seen.add(name)) throw new Exception();
              result.put(name, strictJson(reader, depth + 1, nodes));
            }
            reader.endObject();
            return result;
          }
          case BEGIN_ARRAY: {
            JSONArray result = new JSONArray();
            reader.beginArray();
            while (reader.hasNext()) result.put(strictJson(reader, depth + 1, nodes));
            reader.endArray();
            return result;
          }
          case STRING: {
            String value = reader.nextString();
            StandardCharsets.UTF_8.newEncoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .encode(CharBuffer.wrap(value));
            return value;
          }
          case NUMBER: {
            String number = reader.nextString();
            // Only plain non-negative integers are allowed: no sign, fraction, exponent or leading
            // zero. At most 16 digits, so Long.parseLong cannot overflow. Values up to Integer.MAX_VALUE
            // become Integer and larger ones Long, which matches the types strictLong accepts.
            if (!number.matches("0|[1-9][0-9]{0,15}")) throw new Exception();
            long value = Long.parseLong(number);
            return value <= Integer.MAX_VALUE ? (int) value : value;
          }
          // Booleans, nulls and any other token are outside the accepted subset.
          case BOOLEAN:
          case NULL:
          default:
            throw new Exception();
        }
      }

      private void checkPermit(Transfer permit) throws Exception {
      // Usable only in the foreground, in the same pause epoch, and for under 30000 ms since the
      // transfer started. A permit started at 5000 and checked at 35000 has elapsed 30000 and is
      // already stale.
      long elapsed = SystemClock.elapsedRealtime() - permit.started;
      if (!foreground || epoch != permit.epoch || elapsed < 0 || elapsed >= 30000)
        throw new Exception("STALE_PERMIT");
    }

      private boolean sameIdentity(JSONObject value) throws Exception {
      // Needs the same key count as the bundled identity and equals on every value, so a number
      // where the identity holds a string fails.
      if (value.length() != identity.length()) return false;
      Iterator<String> keys = identity.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (!identity.get(key).equals(value.opt(key))) return false;
      }
      return true;
    }

    private static JSONObject ok() throws Exception {
      return new JSONObject().put("ok", true);
    }

    /**
     * Throws SIZE_MISMATCH as soon as the total would pass the limit; exactly limit bytes is
     * accepted. The caller closes the stream.
     */
    private static byte[] readBounded(InputStream input, int limit) throws Exception {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int read; (read = input.read(buffer)) != -1; ) {
        if (output.size() + read > limit) throw new Exception("SIZE_MISMATCH");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }

    private static String digest(File file) throws Exception {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = new FileInputStream(file)) {
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
      }
      StringBuilder output = new StringBuilder();
      // Lower-case hex, two characters per byte, 64 in all, matching the format of the hashes it
      // is compared with.
      for (byte value : digest.digest()) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return output.toString();
    }

    private static void delete(File file) {
      // Each entry is made owner-writable first because staged files and directories are
      // read-only. Children go before their parent, and failed deletes are ignored.
      file.setWritable(true, true);
      File[] children = file.listFiles();
      if (children != null) for (File child : children) delete(child);
      file.delete();
    }

    /**
     * One background HTTP request with its own directory, deadline and state. The worker moves
     * state from running to success or failure, timeout only acts while running, and cancel sets
     * cancelled at any time. The plain boolean flags are guarded by the object's monitor, and the
     * global permit is returned only once both the worker and teardown cleanup have finished.
     */
    private static final class Transfer implements Runnable {
      final String id, kind, url, requestBody;
      final long expected;
      final File directory, file;
      final long epoch;
      final long started;
      volatile String state = "running", error = "", response = "";
      volatile long received;
      volatile HttpURLConnection connection;
      volatile ScheduledFuture<?> deadline;
      private boolean workerActive = false;
      private boolean released = false;
      private boolean ownsSlot = false;
      private boolean workerFinished = false;
      private boolean cleanupScheduled = false;
      private boolean cleanupComplete = false;

      Transfer(String taskId, String transferKind, String transferUrl, String transferBody, long size, File taskDirectory, long transferEpoch) {
        id = taskId; kind = transferKind; url = transferUrl; requestBody = transferBody; expected = size;
        directory = taskDirectory; file = new File(directory, "download.wgt");
        epoch = transferEpoch;
        started = SystemClock.elapsedRealtime();
      }

      private long budget() {
        // Total budgets are 15 minutes for artifacts, 6 s for the official query and 8 s
        // otherwise. The deadline future and checkRunning both enforce them.
        return kind.equals("artifact") ? 900000 : kind.equals("official") ? 6000 : 8000;
      }

      private void checkRunning() throws Exception {
        if (!state.equals("running")) throw new Exception("CANCELLED");
        // Measured with elapsedRealtime from construction, so time spent queued in the pool
        // counts.
        if (SystemClock.elapsedRealtime() - started >= budget()) throw new Exception("TIMEOUT");
      }

      /**
       * State is re-checked between blocking steps, so a cancel or timeout stops work at the next
       * check. The connection is published under the lock right after a check, so teardown either
       * sees it and disconnects it, or the worker sees the new state and throws.
       */
      public void run() {
        HttpURLConnection nextConnection = null;
        boolean success = false;
        try {
          synchronized (this) {
            // Returning here still runs the finally block, which deletes the directory and marks
            // the worker finished.
            if (!state.equals("running")) return;
            workerActive = true;
          }
          checkRunning();
          // The directory name is a fresh UUID, so mkdirs fails only if creation itself fails.
          if (!directory.mkdirs()) throw new Exception("INVALID_FILE");
          // Artifacts need at least 200 MiB free before downloading.
          if (kind.equals("artifact") && directory.getUsableSpace() < 209715200L) throw new Exception("LOW_STORAGE");
          nextConnection = (HttpURLConnection) new URL(url).openConnection();
          synchronized (this) {
            checkRunning();
            connection = nextConnection;
          }
          // Redirects are not followed; any 3xx status fails with REDIRECT_REFUSED.
          nextConnection.setInstanceFollowRedirects(false);
          nextConnection.setUseCaches(false);
          nextConnection.setConnectTimeout(kind.equals("official") ? 6000 : 8000);
          nextConnection.setReadTimeout(kind.equals("artifact") ? 60000 : kind.equals("official") ? 6000 : 8000);
          nextConnection.setRequestProperty("Cache-Control", "no-store");
          // Asks for an unencoded body so the received byte count matches the declared size.
          nextConnection.setRequestProperty("Accept-Encoding", "identity");
          if (requestBody != null) {
            nextConnection.setRequestMethod("POST");
            nextConnection.setDoOutput(true);
            nextConnection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = nextConnection.getOutputStream()) {
              output.write(requestBody.getBytes(StandardCharsets.UTF_8));
            }
          }
          int status = nextConnection.getResponseCode();
          if (status >= 300 && status <= 399) throw new Exception("REDIRECT_REFUSED");
          if (status != 200) throw new Exception("HTTP_ERROR");
          // An unknown length reports -1 and passes this check; the streaming loop still enforces
          // the cap.
          if (nextConnection.getContentLength() > expected) throw new Exception("SIZE_MISMATCH");
          try (InputStream input = nextConnection.getInputStream();
               FileOutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1; ) {
              checkRunning();
              received += read;
              // Checked before writing: with expected 65536, a chunk that brings received to 65537
              // fails without being written.
              if (received > expected) throw new Exception("SIZE_MISMATCH");
              output.write(buffer, 0, read);
            }
            output.getFD().sync();
          }
          checkRunning();
          String authoritative = "";
          if (kind.equals("artifact")) {
            // An artifact must arrive at exactly its declared size and is made read-only. Other
            // kinds keep their body as UTF-8 text capped at 64 KiB.
            if (received != expected) throw new Exception("SIZE_MISMATCH");
            if (!file.setWritable(false, false)) throw new Exception("INVALID_FILE");
          } else try (InputStream input = new FileInputStream(file)) {
            authoritative = new String(readBounded(input, 65536), StandardCharsets.UTF_8);
          }
          // The last check and the success write share the lock, so a racing timeout or cancel
          // cannot be overwritten by success.
          synchronized (this) { checkRunning(); response = authoritative; state = "success"; }
          success = true;
        } catch (Exception error) {
          synchronized (this) {
            // Only the first outcome is recorded. Socket timeouts become TIMEOUT, and messages
            // that are not code-shaped, such as "Connection reset", become HTTP_ERROR.
            if (state.equals("running")) {
              state = "failure";
              String message = error instanceof SocketTimeoutException ? "TIMEOUT" : error.getMessage();
              this.error = message == null || !message.matches("[A-Z_]{1,64}") ? "HTTP_ERROR" : message;
            }
          }
        } finally {
          if (deadline != null) deadline.cancel(false);
          boolean shouldDeleteLocally;
          synchronized (this) {
            workerActive = false;
            // A successful download keeps its directory for read and prepare. Any other outcome is
            // deleted here, because teardown skips deletion while a worker is still active.
            shouldDeleteLocally = !state.equals("success");
          }
          if (shouldDeleteLocally) delete(directory);
          try {
            if (nextConnection != null) nextConnection.disconnect();
          } finally {
            // Set in an inner finally so the permit check runs even if disconnect throws.
            synchronized (this) { workerFinished = true; }
            releaseSlotIfFinished();
          }
        }
      }

      /**
       * body stays empty for artifacts; their bytes are fetched through the read op instead.
       */
      synchronized JSONObject snapshot() throws Exception {
        return new JSONObject()
          .put("state", state)
          .put("error", error)
          .put("received", received)
          .put("expected", expected)
          .put("body", response);
      }

      void timeout() {
        synchronized (this) {
          // No effect once the task has left the running state, for example after success.
          if (!state.equals("running")) return;
          state = "failure";
          error = "TIMEOUT";
        }
        teardown();
      }

      void cancel() {
        synchronized (this) {
          // The released flag makes repeat calls no-ops. It overrides any state, so cancelling a
          // successful artifact also removes its file through teardown.
          if (released) return;
          released = true;
          state = "cancelled";
          error = "CANCELLED";
        }
        if (deadline != null) deadline.cancel(false);
        teardown();
      }

      // Deletes the directory right away only when no worker is still writing to it.
      private void teardown() {
        HttpURLConnection active;
        boolean descriptorsClosed;
        synchronized (this) {
          // Runs at most once per task, whether reached through timeout or cancel.
          if (cleanupScheduled) return;
          cleanupScheduled = true;
          active = connection;
          // When the worker is still active, its own finally deletes the directory; cleanup only
          // disconnects.
          descriptorsClosed = !workerActive;
        }
        cleanup.execute(() -> {
          try {
            if (descriptorsClosed) delete(directory);
            // Disconnecting from the cleanup thread can unblock a worker stuck in connect or read.
            if (active != null) active.disconnect();
          } finally {
            synchronized (this) { cleanupComplete = true; }
            releaseSlotIfFinished();
          }
        });
      }

      /**
       * Called from both the worker's finally and the cleanup task, and whichever runs second
       * releases the permit. Clearing ownsSlot under the lock keeps the permit from being released
       * twice.
       */
      private void releaseSlotIfFinished() {
        synchronized (this) {
          if (!ownsSlot || !workerFinished || !cleanupComplete) return;
          ownsSlot = false;
        }
        slots.release();
      }
    }
}
