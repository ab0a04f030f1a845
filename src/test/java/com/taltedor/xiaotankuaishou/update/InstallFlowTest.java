package com.taltedor.xiaotankuaishou.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.crypto.tink.subtle.Ed25519Sign;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.Base64;
import java.util.function.UnaryOperator;

import org.json.JSONObject;
import org.junit.Test;

public class InstallFlowTest extends BridgeTestCase {
  /**
   * The built-in resource is 1.0.0.150000000 at sequence 0, so this version published at sequence
   * 1 is above it.
   */
  private static final String VERSION = "1.0.0.150000001";
  private final byte[] bytes = "resource bundle of sequence one".getBytes(StandardCharsets.UTF_8);

  private JSONObject publish() throws Exception {
    // Only this installation's id is on the allowlist, so a check from this bridge finds the
    // release.
    return vendor.publish(identity(), VERSION, 1, bytes, call("{\"op\":\"context\"}").getString("installation_id"));
  }

  /** Asks the server to revalidate the release an envelope names; returns the finished permit's id. */
  private String revalidate(JSONObject envelope) throws Exception {
    JSONObject manifest = manifest(envelope);
    JSONObject body = new JSONObject()
      .put("request_id", call("{\"op\":\"uuid\"}").getString("value"))
      .put("identity", identity())
      .put("release_id", manifest.getString("release_id"))
      .put("artifact_sha256", manifest.getJSONObject("artifact").getString("sha256"));
    // The finished revalidate task's id is what prepareInstall takes as the permit; its body is
    // never read here.
    String id = start(new JSONObject().put("kind", "revalidate").put("body", body.toString()));
    assertEquals("success", finish(id).getString("state"));
    return id;
  }

  private JSONObject prepare(String artifact, String permit, JSONObject envelope) throws Exception {
    return call(new JSONObject().put("op", "prepareInstall").put("task_id", artifact).put("permit_id", permit)
      .put("envelope", envelope));
  }

  /** Changes the first base64 character, which changes the bytes it decodes to. */
  private static String flipFirst(String base64) {
    // "Ab" becomes "Bb" and "xb" becomes "Ab", so the first six encoded bits, and with them the
    // first decoded byte, always change.
    return (base64.charAt(0) == 'A' ? "B" : "A") + base64.substring(1);
  }

  /** The envelope re-signed with the stand-in's key over a changed payload. */
  private JSONObject resign(JSONObject envelope, UnaryOperator<String> change) throws Exception {
    return vendor.sign(change.apply(payload(envelope)).getBytes(StandardCharsets.UTF_8));
  }

  private static UnaryOperator<String> put(String object, String field, Object value) {
    return payload -> {
      try {
        JSONObject manifest = new JSONObject(payload);
        (object == null ? manifest : manifest.getJSONObject(object)).put(field, value);
        return manifest.toString();
      } catch (Exception error) {
        // UnaryOperator cannot throw checked exceptions, so a JSON error is wrapped to fail the
        // test.
        throw new AssertionError(error);
      }
    };
  }

  @Test
  public void anUpdateRunsFromCheckToHealthy() throws Exception {
    publish();
    String check = start(new JSONObject().put("kind", "check").put("body", checkBody().toString()));
    // The check answer is a JSON string in the poll state's body, with the signed envelope under
    // envelope.
    JSONObject envelope = new JSONObject(finish(check).getString("body")).getJSONObject("envelope");
    String artifact = download(envelope);
    String permit = revalidate(envelope);

    JSONObject prepared = prepare(artifact, permit, envelope);
    File installed = new File(prepared.getString("path"));
    // The installed file holds exactly the bytes that were published.
    assertArrayEquals(bytes, Files.readAllBytes(installed.toPath()));
    // Both the file and the folder that holds it have lost the owner's write bit after
    // prepareInstall.
    for (File path : new File[] { installed, installed.getParentFile() })
      assertFalse(Files.getPosixFilePermissions(path.toPath()).contains(PosixFilePermission.OWNER_WRITE));
    // prepareInstall only records the release as pending; the active resource changes once healthy
    // confirms it.
    JSONObject pending = call("{\"op\":\"context\"}").getJSONObject("pending");
    assertEquals(VERSION, pending.getString("version"));
    assertEquals(manifest(envelope).getString("release_id"), pending.getString("release_id"));

    assertTrue(call(new JSONObject().put("op", "healthy").put("version", VERSION)).getBoolean("ok"));
    JSONObject context = call("{\"op\":\"context\"}");
    assertEquals(VERSION, context.getJSONObject("resource").getString("version"));
    assertTrue(context.isNull("pending"));
    // After healthy, the built-in version no longer matches the active one.
    assertEquals("RESOURCE_MISMATCH", error(call("{\"op\":\"healthy\",\"version\":\"1.0.0.150000000\"}")));
  }

  @Test
  public void installFailedDropsThePendingRelease() throws Exception {
    JSONObject envelope = publish();
    // The release is prepared but healthy is never called, so it stays pending.
    prepare(download(envelope), revalidate(envelope), envelope);
    assertEquals(VERSION, call("{\"op\":\"context\"}").getJSONObject("pending").getString("version"));
    assertTrue(call("{\"op\":\"installFailed\"}").getBoolean("ok"));
    JSONObject context = call("{\"op\":\"context\"}");
    assertTrue(context.isNull("pending"));
    // The active resource is still the built-in sequence 0, so healthy for the dropped version is
    // refused.
    assertEquals(0, context.getJSONObject("resource").getInt("sequence"));
    assertEquals("RESOURCE_MISMATCH", error(call(new JSONObject().put("op", "healthy").put("version", VERSION))));
  }

  @Test
  public void envelopesThatAreNotSignedOrBreakTheManifestRulesAreRefused() throws Exception {
    JSONObject envelope = publish();
    String artifact = download(envelope);
    String permit = revalidate(envelope);
    String payload = envelope.getString("payload");
    String signature = envelope.getString("signature");
    // The same prefix line and payload that VendorServers.sign signs, so the foreign signature
    // below differs from the real one only in its key.
    byte[] message = ("TATE-HOTUPDATE-V1\n" + payload(envelope)).getBytes(StandardCharsets.UTF_8);
    // A new key pair on each run, so the signature is well formed over the right message but made
    // by a key that is not in the context's keys.
    String foreign = Base64.getUrlEncoder().withoutPadding().encodeToString(
      new Ed25519Sign(Ed25519Sign.KeyPair.newKeyPair().getPrivateKey()).sign(message));
    JSONObject rollout = new JSONObject().put("kind", "rollout")
      .put("salt", "6f370f0d-7bd6-4803-a8a3-5d131a0223c6").put("basis_points", 10000);
    // Each entry breaks one thing: a payload byte, a signature byte, the signing key, a second
    // title key added at the front, an expiry one second past, the resource version, and an
    // audience of kind rollout instead of allowlist; the last four are validly signed.
    JSONObject[] refused = {
      new JSONObject(envelope.toString()).put("payload", flipFirst(payload)),
      new JSONObject(envelope.toString()).put("signature", flipFirst(signature)),
      new JSONObject(envelope.toString()).put("signature", foreign),
      resign(envelope, text -> text.replaceFirst("\\{", "{\"title\":\"again\",")),
      resign(envelope, put(null, "expires_at", System.currentTimeMillis() - 1000)),
      resign(envelope, put("resource", "version", "1.0.0.150000002")),
      resign(envelope, put(null, "audience", rollout)),
    };
    // All seven get BAD_SIGNATURE rather than a more specific code, and the untouched envelope
    // then prepares, so the artifact and permit were usable throughout.
    for (JSONObject bad : refused) assertEquals(bad.toString(), "BAD_SIGNATURE", error(prepare(artifact, permit, bad)));
    assertTrue(prepare(artifact, permit, envelope).has("path"));
  }

  @Test
  public void permitsThatDoNotAllowThisInstallAreInvalid() throws Exception {
    JSONObject envelope = publish();
    String artifact = download(envelope);
    String permit = revalidate(envelope);
    // The server grants this permit, but for a different release id at sequence 2.
    String otherRelease = revalidate(vendor.publish(identity(), "1.0.0.150000002", 2, bytes, "anyone"));
    assertEquals("INVALID_PERMIT", error(prepare(artifact, otherRelease, envelope)));
    // The artifact's own task id is a finished transfer, but not a revalidate one.
    assertEquals("INVALID_PERMIT", error(prepare(artifact, artifact, envelope)));
    // The server withdraws its releases, so it no longer answers "install".
    vendor.reset();
    // A reject decision still ends as a successful transfer, so revalidate's own assertion passes
    // and only prepareInstall refuses the permit.
    assertEquals("INVALID_PERMIT", error(prepare(artifact, revalidate(envelope), envelope)));
    // Once sequence 1 is active, the same release is no longer above it.
    assertTrue(prepare(artifact, permit, envelope).has("path"));
    // Confirming makes sequence 1 the active resource.
    assertTrue(call(new JSONObject().put("op", "healthy").put("version", VERSION)).getBoolean("ok"));
    assertEquals("INVALID_PERMIT", error(prepare(artifact, permit, envelope)));
  }

  @Test
  public void permitsGoStaleAfterAPauseOrThirtySeconds() throws Exception {
    JSONObject envelope = publish();
    String artifact = download(envelope);
    String permit = revalidate(envelope);
    // Idling the main looper for 30 seconds advances Robolectric's clock, so the permit is thirty
    // seconds old when it is used.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals("STALE_PERMIT", error(prepare(artifact, permit, envelope)));
    permit = revalidate(envelope);
    // A pause and resume make even a fresh permit stale.
    controller.pause().resume();
    assertEquals("STALE_PERMIT", error(prepare(artifact, permit, envelope)));
    // A permit revalidated after the resume still installs.
    assertTrue(prepare(artifact, revalidate(envelope), envelope).has("path"));
  }

  @Test
  public void anArtifactWhoseBytesDifferFromTheSignedHashIsRefused() throws Exception {
    JSONObject envelope = publish();
    // The stand-in serves the array it was given: the file changes after it was signed.
    bytes[0] ^= 1;
    // The envelope and the permit both carry the hash of the old bytes while the served file has
    // the new ones; the download still succeeds because the size is unchanged, so the refusal
    // comes from prepareInstall.
    assertEquals("HASH_MISMATCH", error(prepare(download(envelope), revalidate(envelope), envelope)));
  }
}
