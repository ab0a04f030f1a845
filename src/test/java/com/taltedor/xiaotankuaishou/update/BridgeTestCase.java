package com.taltedor.xiaotankuaishou.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import example.vendor.VendorServers;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives TateUpdateBridge.invoke as an app's web layer does, against the vendor stand-in. Every
 * transfer a test starts is cancelled after it, which gives the transfer's slot back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {
  protected VendorServers vendor;
  protected ActivityController<Activity> controller;
  /**
   * Every id that start hands out, in order; cancelTransfers cancels each one whether it finished
   * or not, and each cancel must answer ok.
   */
  private final List<String> started = new ArrayList<>();

  @Before
  public void launch() throws Exception {
    // Robolectric gives each test a new application, as a new process would have, but keeps this
    // class loaded: the per-process instance is dropped so that the bridge starts in this one.
    relaunch();
    // start gives back the same servers on every call in the JVM, so reset is what keeps one
    // test's releases and events out of the next.
    vendor = VendorServers.start();
    vendor.reset();
    controller = Robolectric.buildActivity(Activity.class).create().start();
    call("{\"op\":\"context\"}");
    // The bridge exists now, so the resume reaches it and puts it in the foreground.
    controller.resume();
  }

  @After
  public void cancelTransfers() throws Exception {
    // Ids of finished downloads and checks are here too, so cancel must answer ok for a task that
    // is no longer running.
    for (String id : started) assertEquals(true, call(new JSONObject().put("op", "cancel").put("task_id", id)).get("ok"));
    Field field = TateUpdateBridge.class.getDeclaredField("slots");
    field.setAccessible(true);
    // slots is static, so get takes a null target; four free permits is the count expected once no
    // transfer holds one.
    Semaphore slots = (Semaphore) field.get(null);
    // Cancelled transfers give their slots back from the cleanup threads.
    for (int wait = 0; wait < 100 && slots.availablePermits() < 4; wait++) Thread.sleep(20);
    assertEquals(4, slots.availablePermits());
  }

  /** Drops the per-process instance, as a new launch of the app does. */
  protected static void relaunch() throws Exception {
    Field instance = TateUpdateBridge.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // Clearing the static field leaves the bridge to start a new instance on the next invoke,
    // which then reads back what the earlier one committed.
    instance.set(null, null);
  }

  protected JSONObject call(String input) throws Exception {
    // Every answer is parsed as a JSON object, so an answer that is not one fails the test here
    // rather than in the caller.
    return new JSONObject(TateUpdateBridge.invoke(controller.get(), input));
  }

  protected JSONObject call(JSONObject input) throws Exception {
    return call(input.toString());
  }

  protected JSONObject identity() throws Exception {
    return call("{\"op\":\"context\"}").getJSONObject("identity");
  }

  /** The body of an update check, made from the context as the web layer makes it. */
  protected JSONObject checkBody() throws Exception {
    JSONObject context = call("{\"op\":\"context\"}");
    return new JSONObject().put("identity", context.get("identity"))
      .put("installation_id", context.get("installation_id")).put("resource", context.get("resource"));
  }

  /** Starts a network transfer and returns its task id. */
  protected String start(JSONObject request) throws Exception {
    JSONObject answer = call(request.put("op", "network"));
    // The whole answer is the failure message, so an error code shows when no task id comes back.
    assertTrue(answer.toString(), answer.has("task_id"));
    started.add(answer.getString("task_id"));
    return answer.getString("task_id");
  }

  /** Polls a transfer until it is no longer running. */
  protected JSONObject finish(String id) throws Exception {
    JSONObject poll = new JSONObject().put("op", "poll").put("task_id", id);
    // Up to 500 polls 20 ms apart, about ten seconds; any state other than running, failures
    // included, goes back to the caller to check.
    for (int wait = 0; wait < 500; wait++) {
      JSONObject state = call(poll);
      if (!"running".equals(state.optString("state"))) return state;
      Thread.sleep(20);
    }
    throw new AssertionError("transfer " + id + " still running");
  }

  /** The signed payload of an envelope, decoded. */
  protected static String payload(JSONObject envelope) throws Exception {
    // VendorServers.sign writes the payload URL-safe without padding, and the URL decoder reads
    // that form.
    return new String(Base64.getUrlDecoder().decode(envelope.getString("payload")), StandardCharsets.UTF_8);
  }

  /** The signed manifest inside an envelope, as the web layer reads it. */
  protected static JSONObject manifest(JSONObject envelope) throws Exception {
    return new JSONObject(payload(envelope));
  }

  protected static JSONObject artifactRequest(String hash, long size, String url) throws Exception {
    return new JSONObject().put("kind", "artifact").put("sha256", hash).put("size", size).put("url", url);
  }

  /** Downloads the artifact that an envelope names and returns the finished transfer's id. */
  protected String download(JSONObject envelope) throws Exception {
    JSONObject artifact = manifest(envelope).getJSONObject("artifact");
    String id = start(artifactRequest(artifact.getString("sha256"), artifact.getLong("size"), artifact.getString("url")));
    assertEquals("success", finish(id).getString("state"));
    return id;
  }

  protected static String error(JSONObject answer) {
    // Without an error field the whole answer is returned, so a failed assertEquals on an error
    // code prints what actually came back.
    return answer.optString("error", answer.toString());
  }
}
