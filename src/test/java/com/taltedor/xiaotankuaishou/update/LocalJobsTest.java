/*
 * Checks the bridge ops that need no server. These are the context answer's identity, signing keys
 * and built-in resource, an installation id that stays the same across launches, uuid, healthy,
 * and installFailed with nothing pending. The last test gives the error codes for an unknown op
 * and for input that is not JSON.
 */
package com.taltedor.xiaotankuaishou.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class LocalJobsTest extends BridgeTestCase {
  @Test
  public void contextAnswersTheAssetsIdentityAndTheBuiltInResource() throws Exception {
    JSONObject context = call("{\"op\":\"context\"}");
    JSONObject identity = context.getJSONObject("identity");
    assertEquals("com.taltedor.xiaotankuaishou", identity.getString("application_id"));
    assertEquals("1.0.0", identity.getString("native_version"));
    assertEquals("150", identity.getString("native_build"));
    assertEquals("qa-1", context.getJSONArray("keys").getJSONObject(0).getString("key_id"));
    assertEquals("protocol-1", context.getString("manifest_capabilities"));
    assertEquals("1.0.0.150000000", context.getJSONObject("resource").getString("version"));
    assertEquals(0, context.getJSONObject("resource").getInt("sequence"));
    assertTrue(context.isNull("pending"));
    // launch resumed the activity after the bridge existed, so the bridge reports foreground.
    assertTrue(context.getBoolean("foreground"));
    String installation = context.getString("installation_id");
    // A second context call in the same launch answers the same id.
    assertEquals(installation, call("{\"op\":\"context\"}").getString("installation_id"));
    // A later launch reads back the installation id that the first one committed.
    relaunch();
    assertEquals(installation, call("{\"op\":\"context\"}").getString("installation_id"));
  }

  @Test
  public void uuidAnswersAFreshIdEachTime() throws Exception {
    String first = call("{\"op\":\"uuid\"}").getString("value");
    String second = call("{\"op\":\"uuid\"}").getString("value");
    // Lower-case hex with version digit 4 and a variant digit of 8, 9, a or b, the form of a
    // random UUID.
    assertTrue(first.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"));
    assertNotEquals(first, second);
  }

  @Test
  public void healthyConfirmsOnlyTheActiveVersion() throws Exception {
    assertTrue(call("{\"op\":\"healthy\",\"version\":\"1.0.0.150000000\"}").getBoolean("ok"));
    // A version above the active one is refused as well, not only an older one.
    assertEquals("RESOURCE_MISMATCH", error(call("{\"op\":\"healthy\",\"version\":\"1.0.0.150000001\"}")));
  }

  @Test
  public void installFailedWithNothingPendingIsOk() throws Exception {
    assertTrue(call("{\"op\":\"installFailed\"}").getBoolean("ok"));
    assertTrue(call("{\"op\":\"context\"}").isNull("pending"));
  }

  @Test
  public void invokeAnswersErrorCodes() throws Exception {
    // An op the bridge does not know is a request error, while input that does not parse is
    // NATIVE_ERROR.
    assertEquals("INVALID_REQUEST", error(call("{\"op\":\"reboot\"}")));
    assertEquals("NATIVE_ERROR", error(call("not json")));
  }
}
