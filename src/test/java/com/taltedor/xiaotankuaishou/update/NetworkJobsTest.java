package com.taltedor.xiaotankuaishou.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;

public class NetworkJobsTest extends BridgeTestCase {
  private static final String ORIGIN = "https://api.vendor.example";
  /**
   * 64 lower-case hex characters, the form of a SHA-256 hash, that no published file has.
   */
  private static final String HASH = "ab".repeat(32);

  private JSONObject post(String kind, JSONObject body) throws Exception {
    // The request body goes as a JSON string rather than a nested object, and the answer's body
    // comes back as a string to parse.
    JSONObject state = finish(start(new JSONObject().put("kind", kind).put("body", body.toString())));
    assertEquals(state.toString(), "success", state.getString("state"));
    return new JSONObject(state.getString("body"));
  }

  private JSONObject artifact(String hash, long size, String url) throws Exception {
    // Calls invoke directly instead of start, so a refused request gives back its error and
    // records no task id to cancel.
    return call(artifactRequest(hash, size, url).put("op", "network"));
  }

  @Test
  public void checkAnswersTheNewestReleaseForThisInstallation() throws Exception {
    JSONObject body = checkBody();
    assertFalse(post("check", body).getBoolean("update"));
    JSONObject envelope = vendor.publish(identity(), "1.0.0.150000001", 1, new byte[64], body.getString("installation_id"));
    JSONObject answer = post("check", body);
    assertTrue(answer.getBoolean("update"));
    // The check answer carries the envelope exactly as publish signed it.
    assertEquals(envelope.toString(), answer.getJSONObject("envelope").toString());
  }

  @Test
  public void artifactIsDownloadedAndReadInChunks() throws Exception {
    byte[] bytes = new byte[300000];
    new Random(7).nextBytes(bytes);
    String id = download(vendor.publish(identity(), "1.0.0.150000001", 1, bytes, "anyone"));
    // received counts every byte of the finished download.
    assertEquals(300000, finish(id).getLong("received"));
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    // 196608 bytes per read: 300000 bytes take two reads, offset 0 with 196608 bytes and offset
    // 196608 with the remaining 103392.
    for (int offset = 0; offset < bytes.length; offset += 196608) {
      JSONObject chunk = call(new JSONObject().put("op", "read").put("task_id", id).put("offset", offset)
        .put("length", Math.min(196608, bytes.length - offset)));
      // Chunks come back in standard base64, unlike the URL-safe envelope fields.
      read.write(Base64.getDecoder().decode(chunk.getString("base64")));
    }
    assertArrayEquals(bytes, read.toByteArray());
  }

  @Test
  public void eventsAreKeptByTheServer() throws Exception {
    assertEquals(1, post("events", new JSONObject().put("event", "update_applied")).getInt("stored"));
  }

  @Test
  public void officialListsTheNativeReleasesOfTheDirectChannel() throws Exception {
    // Only direct-android is asked for below, so the store release is left out of the answer.
    vendor.publishNative("android", "direct-android", new JSONObject().put("version", "1.1.0"));
    vendor.publishNative("android", "store", new JSONObject().put("version", "1.2.0"));
    // official takes a provider in place of a body.
    JSONObject state = finish(start(new JSONObject().put("kind", "official").put("provider", "direct-android")));
    JSONObject answer = new JSONObject(state.getString("body"));
    assertEquals(1, answer.getJSONArray("releases").length());
    assertEquals("1.1.0", answer.getJSONArray("releases").getJSONObject(0).getString("version"));
  }

  @Test
  public void cancelEndsATransferAndCanBeRepeated() throws Exception {
    String id = start(new JSONObject().put("kind", "check").put("body", checkBody().toString()));
    JSONObject cancel = new JSONObject().put("op", "cancel").put("task_id", id);
    // Cancel answers ok, a poll after it answers CANCELLED as an error, and a second cancel still
    // answers ok; cancelTransfers then cancels it once more.
    assertTrue(call(cancel).getBoolean("ok"));
    assertEquals("CANCELLED", error(call(new JSONObject().put("op", "poll").put("task_id", id))));
    assertTrue(call(cancel).getBoolean("ok"));
  }

  @Test
  public void artifactRequestsOutsideTheRulesAreInvalid() throws Exception {
    String url = ORIGIN + "/files/" + HASH + ".wgt";
    // Upper-case hex is refused even when the URL names the same upper-case hash.
    assertEquals("INVALID_ARTIFACT", error(artifact(HASH.toUpperCase(), 100, ORIGIN + "/files/" + HASH.toUpperCase() + ".wgt")));
    // 21 is too small, and 31457281 is one byte over 30 MiB (31457280).
    assertEquals("INVALID_ARTIFACT", error(artifact(HASH, 21, url)));
    assertEquals("INVALID_ARTIFACT", error(artifact(HASH, 31457281, url)));
    // The same path on vendor.example instead of api.vendor.example is refused.
    assertEquals("INVALID_ARTIFACT", error(artifact(HASH, 100, "https://vendor.example/files/" + HASH + ".wgt")));
  }

  @Test
  public void requestsOutsideTheKnownKindsAreInvalid() throws Exception {
    // 5462 three-byte characters are 16386 bytes: the limit counts UTF-8 bytes, not characters.
    String body = "\u20ac".repeat(5462);
    assertEquals("INVALID_REQUEST", error(call(new JSONObject().put("op", "network").put("kind", "events").put("body", body))));
    // upload is not a known kind.
    assertEquals("INVALID_REQUEST", error(call(new JSONObject().put("op", "network").put("kind", "upload").put("body", "{}"))));
    // store is refused as a provider before any request is made.
    assertEquals("INVALID_REQUEST", error(call(new JSONObject().put("op", "network").put("kind", "official").put("provider", "store"))));
  }

  @Test
  public void anUnknownFileIsAnHttpError() throws Exception {
    String id = start(artifactRequest(HASH, 100, ORIGIN + "/files/" + HASH + ".wgt"));
    assertEquals("HTTP_ERROR", finish(id).getString("error"));
  }

  @Test
  public void aDeclaredSizeOtherThanTheFilesIsASizeMismatch() throws Exception {
    JSONObject artifact = manifest(vendor.publish(identity(), "1.0.0.150000001", 1, new byte[100], "anyone"))
      .getJSONObject("artifact");
    // One byte under and one byte over the real 100-byte file both fail.
    for (long size : new long[] { 99, 101 }) {
      String id = start(artifactRequest(artifact.getString("sha256"), size, artifact.getString("url")));
      assertEquals("SIZE_MISMATCH", finish(id).getString("error"));
    }
  }

  @Test
  public void readsOutsideASuccessfulArtifactAreInvalid() throws Exception {
    String artifact = download(vendor.publish(identity(), "1.0.0.150000001", 1, new byte[100], "anyone"));
    String check = start(new JSONObject().put("kind", "check").put("body", checkBody().toString()));
    finish(check);
    JSONObject read = new JSONObject().put("op", "read").put("task_id", artifact);
    // 60 + 41 = 101 runs one byte past the end of the 100-byte file.
    assertEquals("INVALID_FILE", error(call(read.put("offset", 60).put("length", 41))));
    assertEquals("INVALID_FILE", error(call(read.put("offset", -1).put("length", 10))));
    // A zero length is refused too.
    assertEquals("INVALID_FILE", error(call(read.put("offset", 0).put("length", 0))));
    // The request object keeps offset 0 and length 10 from above, so only the task changes: a
    // check succeeded but left no file to read.
    assertEquals("INVALID_FILE", error(call(read.put("task_id", check).put("length", 10))));
  }
}
